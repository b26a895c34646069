/*
 * Chat history payload pairing past messages with a list of users.
 */
package com.evnelix.plugdj.api.model

class PDJChatHistory(
        val history: List<PDJChatHistoryMessage>,
        val users: List<PDJUser>
        )
