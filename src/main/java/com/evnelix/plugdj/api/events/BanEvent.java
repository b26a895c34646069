/*
 * Parses a ban payload into a Ban holding a numeric reason and type and duration strings, then
 * dispatches it on the main thread.
 */
package com.evnelix.plugdj.api.events;

import com.google.gson.Gson;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "ban")
public class BanEvent implements EventHandler {

	@Override
	public void handle(final PlugDJ dj, String data) {
		final Ban ban = new Gson().fromJson(data, Ban.class);
		// The room argument is null because an EventHandler receives no room state.
		PlugDJ.runOnMainThread(() -> dj.getSessionManager().dispatch(this, null, ban));
	}

	// Field names match the JSON keys read by Gson
	public static class Ban {

		private int r;
		private String t, d;

		public int getReason() { return r; }
		public String getType() { return t; }
		public String getDuration() { return d; }

	}

}
