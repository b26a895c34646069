/*
 * Event carrying one IgnoredUser, set in the constructor and exposed by a getter.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.IgnoredUser;

public class IgnoredUserEvent implements AppEvent {
	private IgnoredUser user;
	public IgnoredUserEvent(IgnoredUser user) {
		this.user = user;
	}

	public IgnoredUser getUser() {
		return user;
	}
}
