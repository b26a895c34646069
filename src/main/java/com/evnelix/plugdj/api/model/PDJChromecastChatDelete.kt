/*
 * Carries the id of a chat message to remove, under "chatDelete".
 */
package com.evnelix.plugdj.api.model

class PDJChromecastChatDelete(val chatId: String) : PDJChromecastModel("chatDelete")
