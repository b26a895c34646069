/*
 * An AppEvent pairing a PDJPlaylist with a PDJPlaylistMediaUpdate. Both references are stored as
 * passed, neither is checked for null, and neither has an accessor.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.model.PDJPlaylistMediaUpdate;

public class PlaylistUpdateEvent implements AppEvent {
	private PDJPlaylist playlist;
	private PDJPlaylistMediaUpdate update;

	public PlaylistUpdateEvent(PDJPlaylist playlist, PDJPlaylistMediaUpdate update) {
		this.playlist = playlist;
		this.update = update;
	}
}
