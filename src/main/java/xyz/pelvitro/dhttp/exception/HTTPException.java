package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/**
 * This is the Base HTTP Exception class. Other HTTP exceptions, such as {@link NotFoundException},
 * extend this class.
 */
public class HTTPException extends RuntimeException {

	private int statusCode;
	private HTTPResponse response;

	/**
	 * Unchecked, so callers need not declare it. The response holds the error body, which may be
	 * null.
	 */
	public HTTPException(int statusCode, String message, HTTPResponse response) {
		super(message);
		this.statusCode = statusCode;
		this.response = response;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public HTTPResponse getResponse() {
		return response;
	}
}
