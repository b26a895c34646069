/*
 * Parses a moderator's add-to-booth notice into ModAddDJ and dispatches it with the room on the
 * main thread; room state is not changed here.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modAddDJ")
public class ModAddDJEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final ModAddDJ addDJ = PlugDJ.gson.fromJson(data, ModAddDJ.class);
		PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(ModAddDJEvent.this, room, addDJ));
	}

	// Field names match the JSON keys read by Gson
	public static class ModAddDJ {

		/**
		 * m is the moderator's name, t the added user's name, and mi the moderator's id.
		 */
		private String m, t;
		private int mi;

		public String getModeratorName() { return m; }

		public int getModeratorId() { return mi; }

		public String getTargetName() { return t; }
	}

}
