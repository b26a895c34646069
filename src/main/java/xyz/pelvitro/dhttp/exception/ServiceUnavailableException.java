package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/** Exception thrown when status code is 408, 502, 503 or 504. */
public class ServiceUnavailableException extends HTTPException {

	/**
	 * HTTPRequest.execute creates this for 408, 502, 503 and 504 alike.
	 */
	public ServiceUnavailableException(int statusCode, String message, HTTPResponse response2) {
		super(statusCode,message,response2);
	}
}
