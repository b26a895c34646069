/*
 * Copies the minimum chat level from a roomMinChatLevelUpdate payload into the room meta, then
 * dispatches the parsed record with the room state.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "roomMinChatLevelUpdate")
public class RoomMinLevelChatUpdateEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        RoomMinLevelChatUpdate rmluc = PlugDJ.gson.fromJson(data, RoomMinLevelChatUpdate.class);

        PlugDJ.runOnMainThread(() -> {
            // The meta is updated before dispatch so listeners read the new level. Unlike the
            // name, description and welcome handlers, this one has no try block, so exceptions
            // propagate out of the task.
            state.getMeta().setMinChatLevel(rmluc.minChatLevel());
            PlugDJ.getInstance().getSessionManager().dispatch(this, state, rmluc);
        });
    }

    // Field names match the JSON keys used by Gson
    public class RoomMinLevelChatUpdate {
        private int u;
        private int m;

        public int minChatLevel() {
            return m;
        }

        public int getModeratorId() {
            return u;
        }
    }
}
