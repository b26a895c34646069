/*
 * Parses a moderator ban notice into ModBan, which holds the moderator id and name, the target
 * name and a PDJBanDuration, and dispatches it with the room on the main thread.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modBan")
public class ModBanEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final ModBan modBan = PlugDJ.gson.fromJson(data, ModBan.class);
		PlugDJ.runOnMainThread(() -> {
			// Any exception from a listener is printed and swallowed so it does not escape the
			// main-thread task; room state is left untouched.
			try {
				PlugDJ.getInstance().getSessionManager().dispatch(ModBanEvent.this, room, modBan);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	// Field names match the JSON keys read by Gson
	public static class ModBan {

		private int mi;
		private String m, t;
		private PDJBanDuration d;

		public int getModId() { return mi; }

		public String getModName() { return m; }

		public String getTargetName() { return t; }

		public PDJBanDuration getBanDuration() { return d; }

	}

}
