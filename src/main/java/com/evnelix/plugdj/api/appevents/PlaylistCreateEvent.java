/*
 * An AppEvent holding one PDJPlaylist as passed, with no accessor for it.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public class PlaylistCreateEvent implements AppEvent {

    private PDJPlaylist playlist;

    public PlaylistCreateEvent(PDJPlaylist p) {
        this.playlist = p;
    }

}
