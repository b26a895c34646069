/*
 * Parses a modSkip payload and dispatches the result with the room state through
 * PlugDJ.runOnMainThread, leaving the state unchanged.
 */
package com.evnelix.plugdj.api.events;

import com.google.gson.Gson;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modSkip")
public class ModSkipEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        // A new default Gson is built on each call instead of using the shared PlugDJ.gson, so
        // settings on that shared instance do not apply here.
        ModSkip ms = new Gson().fromJson(data, ModSkip.class);
        PlugDJ.runOnMainThread(() -> {
            // Any exception from dispatch is printed and swallowed, so it does not escape the
            // queued task.
            try {
                PlugDJ.getInstance().getSessionManager().dispatch(this, state, ms);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // Field names match the JSON keys used by Gson
    public static class ModSkip {
        private String m;
        private int mi;

        public int getModId() {
            return mi;
        }

        public String getModName() {
            return m;
        }
    }
}
