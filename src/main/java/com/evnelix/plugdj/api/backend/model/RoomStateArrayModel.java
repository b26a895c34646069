/*
 * Final subclass that binds ArrayModel to the model PDJRoomState, so the typed payload is
 * PDJRoomState[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJRoomState;

public final class RoomStateArrayModel extends ArrayModel<PDJRoomState> {
}
