/*
 * Records one play: media, room, score, time and player, keyed by a UUID.
 */
package com.evnelix.plugdj.api.model

import java.util.Date
import java.util.UUID

class PDJHistory(
        val id: UUID,
        val media: PDJMedia,
        val room: PDJRoom,
        val score: PDJHistoryScore,
        val timestamp: Date,
        val user: PDJHistoryUser)
