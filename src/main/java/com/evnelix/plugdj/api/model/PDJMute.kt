/*
 * Records one mute: expiry, moderator, reason and the muted username.
 */
package com.evnelix.plugdj.api.model

@Suppress("unused")
internal class PDJMute(var expires: Int, val id: Int, val moderator: String, val reason: PDJMuteReason, val username: String)
