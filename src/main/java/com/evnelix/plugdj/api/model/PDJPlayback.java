package com.evnelix.plugdj.api.model;

import java.util.Date;

/**
 * Holds the current playback: a history id, the media, a playlist id and a start time, all of
 * which can be changed through setters.
 */
public final class PDJPlayback {

	private String historyID;
	private PDJMedia media;
	/**
	 * When the no-argument constructor is used, this field starts at -1; the four-argument
	 * constructor overwrites it, and because the type is Integer it can then become null.
	 */
	private Integer playlistID = -1;
	private Date startTime;

	public PDJPlayback() {

	}

	public final String getHistoryID() {
		return historyID;
	}

	public final void setHistoryID(String newHistoryID) {
		historyID = newHistoryID;
	}

	public final PDJMedia getMedia() {
		return media;
	}

	public final void setMedia(PDJMedia newMedia) {
		media = newMedia;
	}

	public final Integer getPlaylistID() {
		return playlistID;
	}

	public final void setPlaylistID(Integer newPlaylistID) {
		playlistID = newPlaylistID;
	}

	public final Date getStartTime() {
		return startTime;
	}

	public final void setStartTime(Date newStartTime) {
		startTime = newStartTime;
	}

	public PDJPlayback(String pHistoryID, PDJMedia pMedia, Integer pPlaylistID, Date pStartTime) {
		// Calling this() runs the field initialisers first, and the assignments below then replace
		// every one of them.
		this();
		historyID = pHistoryID;
		media = pMedia;
		playlistID = pPlaylistID;
		startTime = pStartTime;
	}

}
