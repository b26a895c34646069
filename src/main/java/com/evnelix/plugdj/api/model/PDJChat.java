package com.evnelix.plugdj.api.model;

import java.util.Date;

public abstract class PDJChat {

	public abstract String getUn();

	public abstract Date getRawTime$app_regularProdRelease();

	public abstract int getUid();

	public abstract int getSub();

	public abstract PDJRoomState getRs$app_regularProdRelease();

	/**
	 * Pairs only with a previous message from the same user id. Null never pairs.
	 */
	public boolean canPair(PDJChatMessage previousMessage) {

		return previousMessage != null && previousMessage.getUid() == getUid();

	}

}
