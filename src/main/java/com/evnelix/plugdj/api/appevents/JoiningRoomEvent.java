/*
 * Event reporting a room state together with a RoomManager.JoiningState value, so listeners
 * receive both in one object. Both fields are fixed at construction.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.manager.RoomManager;

public class JoiningRoomEvent implements AppEvent {
    private PDJRoomState state;
    private RoomManager.JoiningState joiningState;

    public JoiningRoomEvent(PDJRoomState state, RoomManager.JoiningState joiningState) {
        this.state = state;
        this.joiningState = joiningState;
    }

    public PDJRoomState getState() {
        return state;
    }

    public RoomManager.JoiningState getJoiningState() {
        return joiningState;
    }
}
