/*
 * Exposes a user chat message through the chat message interface.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.model.PDJUserChatMessage

class ChatMessageImpl(private val chatMessage: PDJUserChatMessage) : com.evnelix.plugdj.api.PDJChatMessage {
    override fun getChatId() = chatMessage.cid

    override fun getUsername() = chatMessage.un

    override fun getMessage() = chatMessage.message

    /**
     * Only a sub value of exactly 1 counts as subscriber; 0 or 2 give false.
     */
    override fun isSubscriber() = chatMessage.sub == 1
}
