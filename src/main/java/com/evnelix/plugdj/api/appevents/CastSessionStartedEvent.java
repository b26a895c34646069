/*
 * An AppEvent with no fields, so its type is the whole message.
 */
package com.evnelix.plugdj.api.appevents;

public class CastSessionStartedEvent implements AppEvent {
    public CastSessionStartedEvent() {
    }
}
