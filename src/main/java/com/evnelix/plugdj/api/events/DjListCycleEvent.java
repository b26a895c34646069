/*
 * Applies a waitlist cycling toggle: on the main thread the payload's f flag sets whether the
 * booth cycles. The parsed update, with moderator name and id, then goes to listeners.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "djListCycle")
public class DjListCycleEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final DjCycleUpdate update = PlugDJ.gson.fromJson(data, DjCycleUpdate.class);
		PlugDJ.runOnMainThread(() -> {
			// Booth state is updated before dispatch so listeners read the new cycle setting.
			room.getBooth().setShouldCycle(update.shouldCycle());
			PlugDJ.getInstance().getSessionManager().dispatch(DjListCycleEvent.this, room, update);
		});
	}

	// Field names match the JSON keys read by Gson
	public class DjCycleUpdate {

		private boolean f;
		private String m;
		private int mi;

		public boolean shouldCycle() { return f; }

		public String getModerator() { return m; }

		public int getModeratorId() { return mi; }
	}

}
