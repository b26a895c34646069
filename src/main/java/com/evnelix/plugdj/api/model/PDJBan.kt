/*
 * Ban record with banned username, moderator, reason, duration and timestamp.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJBan(
        val duration: PDJBanDuration,
        val id: Int,
        val moderator: String,
        val reason: PDJBanReason,
        val timestamp: Date,
        val username: String
)
