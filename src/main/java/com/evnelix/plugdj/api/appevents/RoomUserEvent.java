/*
 * Event carrying one room user, set in the constructor and read through getUser.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJRoomUser;

public class RoomUserEvent implements AppEvent {
	private PDJRoomUser user;
	public RoomUserEvent(PDJRoomUser user) {
		this.user = user;
	}

	public PDJRoomUser getUser() {
		return user;
	}
}
