/*
 * Applies a track change to the room. The JSON payload is parsed into Advance, and a playback is
 * built from it. The booth DJ and the playback are then set at once on the calling thread. The
 * rest runs on the main thread: grabs, votes and the waitlist are reset, listeners get the new
 * playback, and the background service, if present, posts a notification.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;
import com.evnelix.plugdj.service.PDJBackgroundService;

import java.util.ArrayList;
import java.util.Date;

@EventConfig(registrationStatus = "advance")
public class AdvanceEvent extends RoomEvent {

	@Override
	public void handle(final PlugDJ dj, final PDJRoomState room, String data) {
		final Advance advance = PlugDJ.gson.fromJson(data, Advance.class);
		final PDJPlayback playback = new PDJPlayback(advance.getHistoryId(), advance.getMedia(), advance.getPlaylistID(), advance.getTime());
		room.getBooth().setCurrentDJ(advance.getCurrentDJ());
		room.setPlayback(playback);
		PlugDJ.runOnMainThread(() -> {
			// Grabs and votes belong to the previous track, so both are emptied before listeners
			// see the new one.
			room.getGrabs().clear();
			room.getVotes().clear();
			// A missing waitlist key leaves d null, which is read as an empty waitlist rather than
			// an unchanged one.
			if (advance.getDJWaitlist() == null) {
				room.getBooth().getWaitingDJs().clear();
			} else {
				room.getBooth().setWaitingDJs(advance.getDJWaitlist());
			}
			// Without a player (chat only, or before one exists) there is nothing to reset.
			if (PlugDJInstance.getVideoPlayer() != null) PlugDJInstance.getVideoPlayer().videoPlaying = false;
			dj.getSessionManager().dispatch(this, room, playback);
			if (PDJBackgroundService.getInstance() != null) {
				if (room.getPlayback().getMedia() != null) {
					PDJBackgroundService.getInstance().showNotification(room.getPlayback().getMedia().getTitle(), room.getPlayback().getMedia().getAuthor(), room.getMeta().getName(), null);
				} else {
					// No media means nobody is playing, so fixed text replaces the title and
					// author.
					PDJBackgroundService.getInstance().showNotification("Nobody is playing", "", room.getMeta().getName(), null);
				}
			}
		});
	}

	// Field names match the JSON keys read by Gson
	public static class Advance {

		private int c, p;
		private ArrayList<Integer> d;
		private PDJMedia m;
		private Date t;
		private String h;

		public int getCurrentDJ() { return c; }

		public ArrayList<Integer> getDJWaitlist() {
			return d;
		}

		public String getHistoryId() { return h; }

		public PDJMedia getMedia() { return m; }

		public int getPlaylistID() { return p; }

		public Date getTime() { return t; }
	}

}
