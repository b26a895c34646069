/*
 * Final subclass that binds ArrayModel to PDJRoom, so the typed payload is PDJRoom[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJRoom;

public final class RoomArrayModel extends ArrayModel<PDJRoom> {
}
