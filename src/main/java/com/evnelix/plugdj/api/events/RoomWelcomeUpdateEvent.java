/*
 * Writes the new welcome text from a roomWelcomeUpdate payload into the room meta, then dispatches
 * the parsed record with the room state.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "roomWelcomeUpdate")
public class RoomWelcomeUpdateEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        RoomWelcomeUpdate rwu = PlugDJ.gson.fromJson(data, RoomWelcomeUpdate.class);

        PlugDJ.runOnMainThread(() -> {
            try {
                // The welcome is stored before dispatch so listeners read the new text. Any
                // exception from either step is printed and swallowed, and if setWelcome fails, no
                // dispatch happens.
                state.getMeta().setWelcome(rwu.getWelcome());
                PlugDJ.getInstance().getSessionManager().dispatch(this, state, rwu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // Field names match the JSON keys used by Gson
    public static class RoomWelcomeUpdate {
        private String w;
        private int u;

        public int getUserID() {
            return u;
        }

        public String getWelcome() {
            return w;
        }
    }
}
