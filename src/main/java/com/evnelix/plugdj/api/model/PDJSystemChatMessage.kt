/*
 * Chat message built from text alone, never paired with other messages, and optionally flagged as
 * HTML.
 */
package com.evnelix.plugdj.api.model

class PDJSystemChatMessage : PDJChatMessage {

    var isHtml: Boolean = false

    override fun canPair(message: PDJChatMessage?): Boolean {
        return false
    }

    constructor(message: String) : super(null, null, -2, 0, message, PDJChatMessage.Message.Type.TEXT) {
    }

    /**
     * Runs the text constructor first, then sets the flag.
     */
    constructor(message: String, isHtml: Boolean) : this(message) {
        this.isHtml = isHtml
    }
}
