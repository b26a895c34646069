/*
 * Turns an incoming chat payload into chat messages for the room and hands them to listeners on
 * the main thread. The sender's uid is checked against the chat manager's ignore list first. For
 * other senders, emoticons in the text are replaced. PDJUserChatMessage.createChatMessages then
 * builds the list from the room's user record, the ids, the name, the subscription value and the
 * text.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJUserChatMessage;
import com.evnelix.plugdj.api.other.EmojiConverter;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

import java.util.List;

@EventConfig(registrationStatus = "chat")
public class ChatEvent extends RoomEvent {

	@Override
	public void handle(final PlugDJ dj, final PDJRoomState room, String data) {
		ChatObject chat = PlugDJ.gson.fromJson(data, ChatObject.class);
		int uid = chat.getUID();
		// Ignored senders produce no dispatch at all, not even an empty list.
		if (!dj.getChatManager().isIgnored(uid)) {
			final String cid = chat.getCID();
			final String message = EmojiConverter.replaceEmoticons(chat.getMessage());
			String username = chat.getUsername();
			int sub = chat.getSubscribtion();
			final List<PDJUserChatMessage> messages = PDJUserChatMessage.createChatMessages(room, room.getUser(chat.getUID()), cid, username, uid, sub, message, false);
			PlugDJ.runOnMainThread(() -> {
				dj.getSessionManager().dispatch(ChatEvent.this, room, messages);
			});
		}
	}

	// Field names match the JSON keys read by Gson
	@SuppressWarnings("unused")
	static class ChatObject {

		private int uid;
		private String cid;
		private String message;
		/**
		 * un is the JSON key for the sender's name, exposed through getUsername.
		 */
		private String un;
		private int sub;

		public ChatObject(int uid, String cid, String message, String username, int sub) {
			this.uid = uid;
			this.cid = cid;
			this.message = message;
			this.un = username;
			this.sub = sub;
		}

		public int getUID() { return uid; }

		public String getCID() { return cid; }

		public String getMessage() { return message; }

		public String getUsername() { return un; }

		public int getSubscribtion() { return sub; }
	}

}
