package com.evnelix.plugdj.api.websocket.model;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;

import org.json.JSONException;

/**
 * Base class for events that are handled together with the room state.
 */
public abstract class RoomEvent implements EventHandler {

    /**
     * Final and always throws, so room events are only handled through the three-argument overload
     * with the room state.
     */
    @Override
    public final void handle(PlugDJ pPlugDJ, String pJson) {
        throw new UnsupportedOperationException("RoomEvent object doesn't support handle(String json) method!");
    }

    public abstract void handle(PlugDJ pPlugDJ, PDJRoomState pPDJRoomState, String pJson) throws JSONException;

}
