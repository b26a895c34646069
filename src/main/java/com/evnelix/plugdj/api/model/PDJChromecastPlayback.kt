/*
 * Copies a playback's start time and history id, converting its media into the flat media model
 * when present.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJChromecastPlayback(playback: PDJPlayback){
    val startTime: Date
    val media: PDJChromecastMedia?
    val historyId: String

    init {
        this.startTime = playback.startTime
        // A missing media stays null rather than being converted.
        this.media = playback.media?.let { PDJChromecastMedia(it) }
        this.historyId = playback.historyID
    }

}
