/*
 * Abstract base exposing un, uid, sub, a Date and a room state. canPair holds only when the
 * previous message is non-null and has an equal uid.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

abstract class PDJChat {

	abstract val un: String?

	internal abstract val rawTime: Date

	abstract val uid: Int

	abstract val sub: Int

	internal abstract val rs: PDJRoomState?

	open fun canPair(previousMessage: PDJChatMessage?): Boolean {

		return previousMessage != null && previousMessage.uid == uid

	}

}
