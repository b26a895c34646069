/*
 * Event carrying a room state object, which is supplied at construction and returned as it is by
 * getState.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJRoomState;

public class RoomStateEvent implements AppEvent {
    private PDJRoomState state;

    public RoomStateEvent(PDJRoomState state) {
        this.state = state;
    }

    public PDJRoomState getState() {
        return state;
    }
}
