/*
 * Event pairing a playlist with one media item. Both are assigned in the constructor and held in
 * private fields.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;

public class PlaylistMediaEvent implements AppEvent {
	private PDJPlaylist playlist;
	private PDJMedia media;

	public PlaylistMediaEvent(PDJPlaylist playlist, PDJMedia media) {
		this.playlist = playlist;
		this.media = media;
	}
}
