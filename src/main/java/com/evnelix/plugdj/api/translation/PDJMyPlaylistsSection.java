/*
 * Holds the English texts of the playlists screen: its title, the create-playlist dialog with its
 * name hint, and the notice for an empty active playlist.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJMyPlaylistsSection extends Section {

    public String ACTIVITY_TITLE = "My Playlists";
    public String CREATE_DIALOG_TITLE = "Create playlist";
    public String CREATE_DIALOG_PLAYLIST_POSITIVE = "CREATE";
    public String CREATE_DIALOG_PLAYLIST_NEGATIVE = "CANCEL";
    public String CREATE_DIALOG_PLAYLIST_NAME_HINT = "Playlist name";
    public String ACTIVATED_PLAYLIST_EMPTY = "Your active playlist is empty. Add songs to it to DJ.";
}
