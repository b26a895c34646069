/*
 * Event bundling a playlist with two strings, title and name, stored in the order the constructor
 * receives them.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public class PlaylistStringsEvent implements AppEvent {
	private PDJPlaylist playlist;
	private String title;
	private String name;

	public PlaylistStringsEvent(PDJPlaylist playlist, String title, String name) {
		this.playlist = playlist;
		this.title = title;
		this.name = name;
	}
}
