/*
 * Reacts to an accepted friend request, which needs no room, by reloading the friends list
 * asynchronously and refreshing friend requests; no listener dispatch.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "friendAccept", handledWithoutRoom = true)
public class FriendAcceptEvent implements EventHandler {

	@Override
	public void handle(final PlugDJ dj, String data) {
		PlugDJ.getInstance().getMediaManager().refreshFriendsAsync();
		PlugDJ.getInstance().getMediaManager().refreshFriendRequests();
	}

}
