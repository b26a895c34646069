/*
 * Chat event that hands back the chat message it was built with.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJChatMessage
import com.evnelix.plugdj.api.event.PDJChat

class ChatImpl(private val chat: PDJChatMessage) : PDJChat {
    override fun getChatMessage() = chat
}
