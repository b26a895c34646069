/*
 * Holds the status code, body text, headers and originating request that HTTPRequest.execute
 * builds; the body is null when neither stream could be read, and only the body and headers have
 * getters.
 */
package xyz.pelvitro.dhttp.legacy;

import java.util.List;
import java.util.Map;

public class HTTPResponse {
	private int statusCode;
	private String body;
	private Map<String, List<String>> headers;
	private HTTPRequest request;

	public HTTPResponse(int statusCode, String body, Map<String, List<String>> headers, HTTPRequest request) {
		this.statusCode = statusCode;
		this.body = body;
		this.headers = headers;
		this.request = request;
	}

	public String getBody() {
		return body;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}
}
