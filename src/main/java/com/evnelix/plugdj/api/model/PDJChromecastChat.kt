/*
 * Flattens one user chat message into plain fields tagged with the "chat" event name, keeping the
 * raw Date and reducing both roles to numeric ids.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJChromecastChat(chat: PDJUserChatMessage) : PDJChromecastModel("chat") {
    val username: String?
    val gRole: Int
    val role: Int
    val chatId: String
    val mentioned: Boolean
    val message: String
    val time: Date
    val sub: Int

    init {
        // Only the username may be null here; every other field is non-null.
        username = chat.user.username
        gRole = chat.user.gRole.id
        role = chat.user.role.id

        chatId = chat.cid
        mentioned = chat.isMentioned
        message = chat.message
        time = chat.rawTime
        sub = chat.sub
    }


}
