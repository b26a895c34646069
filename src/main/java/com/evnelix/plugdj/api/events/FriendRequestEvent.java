package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "friendRequest", requiresRoom = true)
public class FriendRequestEvent implements EventHandler {

	@Override
	public void handle(final PlugDJ dj, final String data) {
		PlugDJ.getInstance().getMediaManager().refreshFriends();
		// The raw payload string is forwarded unparsed, after friends are refreshed on the calling
		// thread.
		PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().onEvent(FriendRequestEvent.this, null, data));
	}

}
