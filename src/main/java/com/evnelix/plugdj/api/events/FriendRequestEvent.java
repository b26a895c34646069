package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "friendRequest", handledWithoutRoom = true)
public class FriendRequestEvent implements EventHandler {

	@Override
	public void handle(final PlugDJ dj, final String data) {
		// A new request is an invite: reloading the invites publishes the event that posts the
		// friend request notification.
		PlugDJ.getInstance().getMediaManager().refreshFriendRequests();
		// The raw payload string is forwarded unparsed.
		PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(FriendRequestEvent.this, null, data));
	}

}
