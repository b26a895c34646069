/*
 * Parses a modRemoveDJ payload into a ModRemoveDJ record and passes it, with the current room
 * state, to the session manager's dispatch through PlugDJ.runOnMainThread. The room state is read
 * here but not changed.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modRemoveDJ")
public class ModRemoveDJEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        // Parsing runs in handle before the task is queued, so malformed JSON throws a Gson
        // exception to the caller and nothing is dispatched.
        ModRemoveDJ djRemove = PlugDJ.gson.fromJson(data, ModRemoveDJ.class);
        PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(this, state, djRemove));
    }

    // Field names match the JSON keys used by Gson
    public static class ModRemoveDJ {
        private String m;
        private int mi;
        private String t;
        private boolean d;

        public String getModeratorName() {
            return m;
        }

        public int getModeratorId() {
            return mi;
        }

        public String getTargetName() {
            return t;
        }

        public boolean wasDijing() {
            return d;
        }
    }
}
