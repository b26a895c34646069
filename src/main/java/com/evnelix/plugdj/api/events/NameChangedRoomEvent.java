/*
 * Parses a nameChangedRoom payload into a user ID with old and new names and dispatches it with
 * the room state. The name stored on the room user is not updated here.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "nameChangedRoom")
public class NameChangedRoomEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        // This uses the shared PlugDJ.gson. Parsing happens before the task is queued, so bad JSON
        // throws from handle.
        NameChangeRoom ncr = PlugDJ.gson.fromJson(data, NameChangeRoom.class);
        PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(this, state, ncr));
    }

    // Field names match the JSON keys used by Gson
    public static class NameChangeRoom {
        private int i;
        private String o;
        private String n;

        public int getUserId() {
            return i;
        }

        public String getOldName() {
            return o;
        }

        public String getNewName() {
            return n;
        }
    }
}
