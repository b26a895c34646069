/*
 * Event holding two playlists in order: the first argument becomes playlist and the second becomes
 * otherPlaylist.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public class PlaylistPairEvent implements AppEvent {
	private PDJPlaylist playlist;
	private PDJPlaylist otherPlaylist;

	public PlaylistPairEvent(PDJPlaylist playlist, PDJPlaylist otherPlaylist) {
		this.playlist = playlist;
		this.otherPlaylist = otherPlaylist;
	}
}
