/*
 * Applies a waitlist lock change: on the main thread the f flag sets the booth's locked state,
 * then the parsed update goes to listeners.
 */
package com.evnelix.plugdj.api.events;

import com.google.gson.Gson;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "djListLocked")
public class DjListLockedEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final DjListUpdate update = new Gson().fromJson(data, DjListUpdate.class);
		PlugDJ.runOnMainThread(() -> {
			// Only the lock flag reaches the booth; whether the waitlist was cleared (key c) is
			// left for listeners to act on.
			room.getBooth().setLocked(update.shouldLock());
			PlugDJ.getInstance().getSessionManager().dispatch(DjListLockedEvent.this, room, update);
		});
	}

	// Field names match the JSON keys read by Gson
	public class DjListUpdate {

		private boolean c, f;
		private String m;
		private int mi;
		
		public boolean clearedWaitList() { return c; }

		public boolean shouldLock() { return f; }

		public String getModerator() { return m; }

		public int getModeratorId() { return mi; }
	}

}
