/*
 * Parses the skip payload as a bare integer user ID. The queued task looks that user up in the
 * room state and dispatches the user object rather than the ID.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "skip")
public class SkipEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        int id = Integer.parseInt(data);
        PlugDJ.runOnMainThread(() -> {
            PDJRoomUser u = state.getUser(id);
            PlugDJ.getInstance().getSessionManager().dispatch(this, state, u);
        });
    }
}
