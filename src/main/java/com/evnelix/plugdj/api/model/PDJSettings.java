package com.evnelix.plugdj.api.model;

/**
 * Two user preference flags, whether chat images are shown and whether a friend joining triggers a
 * notification, each with a getter and a setter.
 */
public final class PDJSettings {

	private boolean chatImages;
	private boolean notifyFriendJoin;

	public PDJSettings(boolean chatImages, boolean notifyFriendJoin) {
		this.chatImages = chatImages;
		this.notifyFriendJoin = notifyFriendJoin;
	}

	public final boolean getChatImages() {
		return chatImages;
	}

	public final boolean getNotifyFriendJoin() {
		return notifyFriendJoin;
	}

	public final void setChatImages(boolean newChatImages) {
		chatImages = newChatImages;
	}

	public final void setNotifyFriendJoin(boolean newNotifyFriendJoin) {
		notifyFriendJoin = newNotifyFriendJoin;
	}

}
