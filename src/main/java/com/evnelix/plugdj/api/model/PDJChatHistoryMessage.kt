/*
 * One history entry holding cid, text, sub, uid and username.
 */
package com.evnelix.plugdj.api.model

class PDJChatHistoryMessage(
        val cid: String,
        val message: String,
        val sub: Int,
        val uid: Int,
        val un: String
)
