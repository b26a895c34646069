/*
 * Event carrying one PDJUser, assigned in the constructor and exposed by getUser.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJUser;

public class UserIgnoredEvent implements AppEvent {
	private PDJUser user;
	public UserIgnoredEvent(PDJUser u) {
		user = u;
	}

	public PDJUser getUser() {
		return user;
	}
}
