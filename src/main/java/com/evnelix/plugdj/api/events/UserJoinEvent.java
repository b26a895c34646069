/*
 * Parses a joining user and, unless it is a guest, appends it to the room's user list, sets the
 * population to the list's new size and dispatches it.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "userJoin")
public class UserJoinEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        PDJRoomUser user = PlugDJ.gson.fromJson(data, PDJRoomUser.class);

        // For guests there is no state change and no dispatch at all.
        if (!user.isGuest()) {
            PlugDJ.runOnMainThread(() -> {
                state.getUsers().add(user);
                state.getMeta().setPopulation(state.getUsers().size());
                PlugDJ.getInstance().getSessionManager().dispatch(this, state, user);
            });
        }
    }
}
