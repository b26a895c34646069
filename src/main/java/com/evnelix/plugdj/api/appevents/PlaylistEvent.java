/*
 * Event carrying one PDJPlaylist, assigned once in the constructor.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public class PlaylistEvent implements AppEvent {
	private PDJPlaylist playlist;

	public PlaylistEvent(PDJPlaylist playlist) {
		this.playlist = playlist;
	}
}
