/*
 * Parses a moderator's waitlist move into ModMoveDJ and dispatches it with the room on the main
 * thread; listener exceptions are printed and swallowed.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modMoveDJ")
public class ModMoveDJEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final ModMoveDJ moveDJ = PlugDJ.gson.fromJson(data, ModMoveDJ.class);
		PlugDJ.runOnMainThread(() -> {
			try {
				PlugDJ.getInstance().getSessionManager().dispatch(ModMoveDJEvent.this, room, moveDJ);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	// Field names match the JSON keys read by Gson
	public static class ModMoveDJ {

		/**
		 * o and n are the user's original and new positions and mi the moderator id; the booth's
		 * waitlist is not reordered here.
		 */
		private int mi, n, o;
		private String m, u;

		public int getModId() { return mi; }

		public String getModName() { return m; }

		public String getTargetUsername() { return u; }

		public int getOrginalPosition() { return o; }

		public int getNewPosition() { return n; }
	}

}
