/*
 * Booth ban record, shaped like PDJBan but with a booth ban duration type.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJBoothBan(
        val duration: PDJBoothBanDuration,
        val id: Int,
        val moderator: String,
        val reason: PDJBanReason,
        val timestamp: Date,
        val username: String
)
