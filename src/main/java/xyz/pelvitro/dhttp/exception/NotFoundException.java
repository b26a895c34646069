package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/** Exception thrown when status code is 404. */
public class NotFoundException extends HTTPException {

    /**
     * The status code is stored as given. HTTPRequest.execute creates this for 404.
     */
    public NotFoundException(int statusCode, String message, HTTPResponse response2) {
        super(statusCode,message,response2);
    }
}
