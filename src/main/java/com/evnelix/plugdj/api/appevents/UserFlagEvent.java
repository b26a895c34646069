/*
 * Event pairing a user with a boolean; the constructor's bool argument is stored as flag and read
 * through getFlag.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJUser;

public class UserFlagEvent implements AppEvent{
	private PDJUser user;
	private boolean flag;

	public UserFlagEvent(PDJUser user, boolean bool) {
		this.user = user;
		this.flag = bool;
	}

	public PDJUser getUser() {
		return user;
	}

	public boolean getFlag() {
		return flag;
	}

}
