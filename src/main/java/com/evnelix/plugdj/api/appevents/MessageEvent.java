/*
 * An AppEvent that wraps a single message string given at construction.
 */
package com.evnelix.plugdj.api.appevents;

public class MessageEvent implements AppEvent {
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

}
