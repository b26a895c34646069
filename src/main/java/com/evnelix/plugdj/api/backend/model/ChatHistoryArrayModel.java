/*
 * Final subclass that binds ArrayModel to PDJChatHistory, so the typed payload is
 * PDJChatHistory[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJChatHistory;

public final class ChatHistoryArrayModel extends ArrayModel<PDJChatHistory> {
}
