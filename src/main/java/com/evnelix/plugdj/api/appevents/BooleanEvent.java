/*
 * Event carrying one boolean flag, fixed when the event is constructed.
 */
package com.evnelix.plugdj.api.appevents;

public class BooleanEvent implements AppEvent {
    private boolean flag;

    public BooleanEvent(boolean flag) {
        this.flag = flag;
    }
}
