/*
 * Action chat message: a text message with sub fixed at zero, plus an action type and modifier.
 */
package com.evnelix.plugdj.api.model

class PDJActionChatMessage(rs: PDJRoomState,
                           val actionType: PDJChatActionType,
                           val modifier: Int,
                           username: String,
                           uid: Int,
                           message: String)
    : PDJChatMessage(rs, username, uid, 0, message, Message.Type.TEXT) {

    /**
     * Never pairs with any message, null included.
     */
    override fun canPair(message: PDJChatMessage?): Boolean = false


}
