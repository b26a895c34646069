/*
 * Event wrapping an exception, stored as given and returned unchanged by its getter.
 */
package com.evnelix.plugdj.api.appevents;

public class ErrorEvent implements AppEvent {
    private Exception error;

    public ErrorEvent(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}
