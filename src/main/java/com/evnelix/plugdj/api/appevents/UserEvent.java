/*
 * Event carrying one PDJUser, set at construction and returned by getUser.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJUser;

public class UserEvent implements AppEvent {
	private PDJUser user;
	public UserEvent(PDJUser user) {
		this.user = user;
	}

	public PDJUser getUser() {
		return user;
	}
}
