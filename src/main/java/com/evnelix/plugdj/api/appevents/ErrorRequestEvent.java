/*
 * Event pairing an exception with the RestCall it relates to. Both are stored at construction
 * without checks, so either one may be null.
 */
package com.evnelix.plugdj.api.appevents;

import xyz.pelvitro.dhttp.RestCall;

public class ErrorRequestEvent implements AppEvent {
    private Exception error;
    private RestCall request;

    public ErrorRequestEvent(Exception error, RestCall request) {
        this.error = error;
        this.request = request;
    }

    public Exception getError() {
        return error;
    }

    public RestCall getRequest() {
        return request;
    }
}
