/*
 * Removes a leaving user, found by the numeric payload, from the room's user list and resets the
 * population to the list size. It then dispatches the ID.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "userLeave")
public class UserLeaveEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        int id = Integer.valueOf(data);
        PlugDJ.runOnMainThread(() -> {
            PDJRoomUser u = state.getUser(id);

            // When the lookup finds no user, nothing is removed and only a log line is written.
            // Because the ID rather than the user is dispatched afterward, listeners get a value
            // either way.
            if (u != null) {
                state.getUsers().remove(u);
                state.getMeta().setPopulation(state.getUsers().size());
            } else {
                PlugDJ.logInfo("PDJUser " + id + " is null");
            }
            PlugDJ.getInstance().getSessionManager().dispatch(this, state, id);
        });
    }
}
