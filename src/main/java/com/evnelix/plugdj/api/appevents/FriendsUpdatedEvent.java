/*
 * An AppEvent with no fields, so its type is the whole message.
 */
package com.evnelix.plugdj.api.appevents;

public class FriendsUpdatedEvent implements AppEvent {
	public FriendsUpdatedEvent() {
	}
}
