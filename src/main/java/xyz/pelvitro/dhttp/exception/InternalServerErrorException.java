/*
 * HTTPException subtype that HTTPRequest.execute throws for status 500, carrying the built
 * HTTPResponse.
 */
package xyz.pelvitro.dhttp.exception;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

/** Exception thrown when status code is 500. */
public class InternalServerErrorException extends HTTPException {

	public InternalServerErrorException(int statusCode, String message, HTTPResponse response2) {
		super(statusCode,message,response2);
	}
}
