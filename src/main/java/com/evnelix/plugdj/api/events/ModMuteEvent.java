/*
 * Parses a moderator mute notice into ModMute. The room's mutes map is updated on the calling
 * thread, before the notice is dispatched on the main thread. An UNMUTE duration removes the
 * target id; any other duration stores the target id with that duration's length.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "modMute")
public class ModMuteEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final ModMute modMute = PlugDJ.gson.fromJson(data, ModMute.class);
		if (modMute.getMuteDuration() == PDJMuteDuration.UNMUTE) {
			room.getMutes().remove(Integer.valueOf(modMute.getTargetId()));
		} else {
			// A payload without a d key leaves the duration null, which fails the UNMUTE check and
			// throws NullPointerException here, so nothing is dispatched.
			room.getMutes().put(modMute.getTargetId(), modMute.getMuteDuration().getLenght());
		}
		PlugDJ.runOnMainThread(() -> {
			try {
				PlugDJ.getInstance().getSessionManager().dispatch(ModMuteEvent.this, room, modMute);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	// Field names match the JSON keys read by Gson
	public static class ModMute {

		private int mi, i;
		private String m, t;
		private PDJMuteDuration d;
		private PDJMuteReason r;

		public int getModId() { return mi; }

		public String getModName() { return m; }

		public String getTargetName() { return t; }

		public PDJMuteDuration getMuteDuration() { return d; }

		public int getTargetId() { return i; }

		public PDJMuteReason getMuteReason() { return r; }
	}

}
