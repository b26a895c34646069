/*
 * Event holding a single playlist; it has the same payload shape as PlaylistEvent but is a
 * separate class.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public class PlaylistOnlyEvent implements AppEvent {
	private PDJPlaylist playlist;

	public PlaylistOnlyEvent(PDJPlaylist playlist) {
		this.playlist = playlist;
	}
}
