/*
 * Final subclass that binds ArrayModel to PDJRoomUser, so the typed payload is PDJRoomUser[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJRoomUser;

public final class RoomUserArrayModel extends ArrayModel<PDJRoomUser> {
}
