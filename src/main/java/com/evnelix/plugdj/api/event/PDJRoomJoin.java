package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJRoomState;

/**
 * This PDJRoomState is com.evnelix.plugdj.api.PDJRoomState, separate from the api.model class.
 */
public interface PDJRoomJoin extends PDJEvent {
    PDJRoomState getRoomState();
}
