/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package com.evnelix.plugdj.api.websocket.exception;

public class EventConfigAnnotationIsMissing extends RuntimeException {

    public EventConfigAnnotationIsMissing(String pMessage) {
        super(pMessage);
    }
}
