/*
 * Ends the session on the server's request: the web socket disconnects on the calling thread, then
 * listeners are told on the main thread, with no payload.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "killSession", handledWithoutRoom = true)
public class KillSessionEvent implements EventHandler {

	@Override
	public void handle(final PlugDJ dj, String data) {
		PlugDJ.getInstance().getWebSocket().disconnect();
		PlugDJ.runOnMainThread((Runnable)() -> {
			PlugDJ.getInstance().getSessionManager().dispatch(KillSessionEvent.this, null);
		});
	}

}
