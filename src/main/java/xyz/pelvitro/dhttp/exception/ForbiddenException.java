package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/** Exception thrown when status code is 403. */
public class ForbiddenException extends HTTPException {

	/**
	 * The status code is stored as given. HTTPRequest.execute creates this for 403.
	 */
	public ForbiddenException(int statusCode,String message, HTTPResponse response2) {
		super(statusCode,message,response2);
	}
}
