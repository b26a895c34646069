/*
 * Parses a modWaitlistBan payload into a WaitListBan holding moderator and target names and IDs
 * plus a ban duration. It then dispatches the record with the room state through
 * PlugDJ.runOnMainThread, without changing that state.
 */
package com.evnelix.plugdj.api.events;

import com.google.gson.Gson;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJBoothBanDuration;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modWaitlistBan")
public class ModWaitListBanEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        WaitListBan wlb = new Gson().fromJson(data, WaitListBan.class);
        PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(this, state, wlb));
    }

    // Field names match the JSON keys used by Gson
    public static class WaitListBan {
        private String m;
        private int mi;
        private String t;
        private int ti;
        /**
         * Gson converts the d value directly into a PDJBoothBanDuration, so its JSON form must be
         * one Gson can map onto that type.
         */
        private PDJBoothBanDuration d;

        public String getMod() {
            return m;
        }

        public String getTarget() {
            return t;
        }

        public PDJBoothBanDuration getDuration() {
            return d;
        }

        public int getTargetId() {
            return ti;
        }

        public int getModId() {
            return mi;
        }
    }
}
