/*
 * Writes the new room name from a roomNameUpdate payload into the room meta, then dispatches the
 * parsed record with the room state.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "roomNameUpdate")
public class RoomNameUpdateEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        RoomNameUpdate rnu = PlugDJ.gson.fromJson(data, RoomNameUpdate.class);

        PlugDJ.runOnMainThread(() -> {
            // Meta is written first so listeners see the new name. Any exception from either step
            // is printed and swallowed, and if setName fails, no dispatch happens.
            try {
                state.getMeta().setName(rnu.getName());
                PlugDJ.getInstance().getSessionManager().dispatch(this, state, rnu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // Field names match the JSON keys used by Gson
    public static class RoomNameUpdate {
        private String n;
        private int u;

        public int getUserID() {
            return u;
        }

        public String getName() {
            return n;
        }
    }
}
