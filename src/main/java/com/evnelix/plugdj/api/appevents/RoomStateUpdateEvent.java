/*
 * Event holding a room state like RoomStateEvent does, but as a separate class with no getter.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJRoomState;

public class RoomStateUpdateEvent implements AppEvent {
    private PDJRoomState state;

    public RoomStateUpdateEvent(PDJRoomState state) {
        this.state = state;
    }
}
