/*
 * Event carrying a single chat object, which is passed in at construction and read back through
 * one getter.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJChat;

public class ChatAddedEvent implements AppEvent {
    private PDJChat chat;

    public ChatAddedEvent(PDJChat chat) {
        this.chat = chat;
    }

    public PDJChat getChat() {
        return chat;
    }
}
