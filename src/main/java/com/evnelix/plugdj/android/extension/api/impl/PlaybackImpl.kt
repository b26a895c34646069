/*
 * Adapts a playback model to PDJPlayback, building the media wrapper once on first request and
 * parsing the history string into a UUID.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJPlayback
import com.evnelix.plugdj.api.model.PDJPlayback as PDJPlaybackModel
import java.util.Date
import java.util.UUID

class PlaybackImpl(private val playback: PDJPlaybackModel) : PDJPlayback {

    private val mediaCopy by lazy {
        if (playback.media != null) MediaImpl(playback.media!!) else null
    }

    override fun getMedia() = mediaCopy

    /**
     * A missing or malformed history string yields null rather than throwing
     * IllegalArgumentException.
     */
    override fun getHistoryId(): UUID? = playback.historyID?.let {
        try { UUID.fromString(it) } catch (e: IllegalArgumentException) { null }
    }

    override fun getPlaylistId(): Int? = playback.playlistID

    override fun getStartTime(): Date? = playback.startTime
}
