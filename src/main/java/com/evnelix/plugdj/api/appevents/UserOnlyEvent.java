/*
 * Event holding a single PDJUser, set in the constructor with no getter.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJUser;

public class UserOnlyEvent implements AppEvent {
	private PDJUser user;
	public UserOnlyEvent(PDJUser user) {
		this.user = user;
	}
}
