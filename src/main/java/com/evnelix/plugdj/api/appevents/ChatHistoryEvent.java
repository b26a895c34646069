/*
 * Event pairing a count with a list of user chat messages. Both are stored as given, so the count
 * is not derived from the list and can differ from its size.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJUserChatMessage;

import java.util.List;

public class ChatHistoryEvent implements AppEvent {
	private int count;
	private List<PDJUserChatMessage> messages;

	public ChatHistoryEvent(int count, List<PDJUserChatMessage> messages) {
		this.count = count;
		this.messages = messages;
	}

	public int getCount() {
		return count;
	}

	public List<PDJUserChatMessage> getMessages() {
		return messages;
	}
}
