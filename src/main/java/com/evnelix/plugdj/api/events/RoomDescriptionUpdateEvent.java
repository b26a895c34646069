/*
 * Stores the new description from a roomDescriptionUpdate payload in the room meta, then
 * dispatches the parsed record with the room state. Because the meta is written first, listeners
 * already see the new text.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "roomDescriptionUpdate")
public class RoomDescriptionUpdateEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        RoomDescriptionUpdate rdu = PlugDJ.gson.fromJson(data, RoomDescriptionUpdate.class);

        PlugDJ.runOnMainThread(() -> {
            // One try block covers both steps. If setDescription throws, dispatch is skipped, and
            // either failure is printed rather than thrown out of the task.
            try {
                state.getMeta().setDescription(rdu.getDescription());
                PlugDJ.getInstance().getSessionManager().dispatch(this, state, rdu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // Field names match the JSON keys used by Gson
    public static class RoomDescriptionUpdate {
        private String d;
        private int u;

        public int getUserID() {
            return u;
        }

        public String getDescription() {
            return d;
        }
    }
}
