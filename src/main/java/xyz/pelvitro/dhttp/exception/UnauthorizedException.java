/*
 * HTTPException subtype that HTTPRequest.execute throws for status 401, holding the status,
 * message and response.
 */
package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/** 401 Unauthorized */
public class UnauthorizedException extends HTTPException {

    public UnauthorizedException(int statusCode, String message, HTTPResponse response) {
        super(statusCode,message,response);
    }
}
