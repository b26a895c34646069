/*
 * Handles playlistCycle outside any room by rotating the named playlist in the settings manager
 * and then dispatching the playlist ID.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "playlistCycle", handledWithoutRoom = true)
public class PlaylistCycleEvent implements EventHandler {

    @Override
    public void handle(PlugDJ dj, String data) {
        // data is a bare integer ID; a non-numeric value throws NumberFormatException before
        // anything is queued.
        int id = Integer.parseInt(data);
        PlugDJ.runOnMainThread(() -> {
            PDJPlaylist pdjPlaylist = PlugDJ.getInstance().getSettingsManager().findPlaylistById(id);
            // Removing index 0 and appending it rotates the list by one; for example, [A, B, C]
            // becomes [B, C, A].
            PDJMedia first = pdjPlaylist.getMediaList().remove(0);
            pdjPlaylist.getMediaList().add(first);

            PlugDJ.getInstance().getSessionManager().dispatch(this, null, id);
        });
    }
}
