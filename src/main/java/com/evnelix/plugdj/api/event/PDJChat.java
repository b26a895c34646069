package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJChatMessage;

/**
 * PDJChatMessage is imported from com.evnelix.plugdj.api; this event exposes only that message.
 */
public interface PDJChat extends PDJEvent {
    PDJChatMessage getChatMessage();
}
