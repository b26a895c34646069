package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/** Exception thrown when status code is 400. */
public class BadRequestException extends HTTPException {

	/**
	 * The status code is stored as given. HTTPRequest.execute creates this for 400.
	 */
	public BadRequestException(int statusCode, String message, HTTPResponse response) {
		super(statusCode,message,response);
	}
}
