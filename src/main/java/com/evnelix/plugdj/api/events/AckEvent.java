/*
 * Handles the ack event, which needs no room: the payload is a bare integer that session listeners
 * receive on the main thread.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "ack", handledWithoutRoom = true)
public class AckEvent implements EventHandler {

	@Override
	public void handle(final PlugDJ dj, String data) {
		// The whole payload must be a decimal integer; anything else throws NumberFormatException,
		// so nothing is dispatched.
		final int seq = Integer.parseInt(data);
		PlugDJ.runOnMainThread(() -> {
			dj.getSessionManager().dispatch(this, null, seq);
		});
	}

}
