/*
 * One chat message: sender username, subscriber flag, text and chat id.
 */
package com.evnelix.plugdj.api;

public interface PDJChatMessage {

    public boolean isSubscriber();

    public String getUsername();

    public String getMessage();

    public String getChatId();

}
