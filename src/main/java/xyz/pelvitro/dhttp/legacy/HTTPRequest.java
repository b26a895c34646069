/*
 * Builds and sends a single HTTP request over HttpURLConnection, then turns the reply into an
 * HTTPResponse or a typed HTTPException. Callers get an instance from create, chain setBody and
 * addHeader, then call execute. execute applies the headers, writes the body for non-GET methods,
 * reads the response text (unzipping it when the server reports gzip) and maps failing statuses to
 * exception subclasses. getBodyString serialises non-String bodies with Gson, and getCacheKey
 * joins the method, URL and that body text.
 */
package xyz.pelvitro.dhttp.legacy;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import xyz.pelvitro.dhttp.HttpClient;
import xyz.pelvitro.dhttp.exception.BadRequestException;
import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.HTTPException;
import xyz.pelvitro.dhttp.exception.InternalServerErrorException;
import xyz.pelvitro.dhttp.exception.NotFoundException;
import xyz.pelvitro.dhttp.exception.ServiceUnavailableException;
import xyz.pelvitro.dhttp.exception.UnauthorizedException;

public class HTTPRequest {
	private String url;
	private String contentType;
	private Method method;
	/**
	 * Shared by every instance and sent on each request, unless a caller header of the same name
	 * replaces it.
	 */
	private static String userAgent = "Mozilla/5.0 (X11; Linux i586; rv:31.0) Gecko/20100101 Firefox/31.0";
	/**
	 * A repeated key replaces the earlier value, and HashMap iteration gives no fixed order for
	 * the sent headers.
	 */
	private HashMap<String, String> headers = new HashMap<>();
	private Object body;

	public enum Method {
		GET, POST, PUT, DELETE;
	}

	/**
	 * A null contentType means execute sends no Content-Type header at all.
	 */
	HTTPRequest(String url, Method method, String contentType) {
		this.url = url;
		this.method = method;
		this.contentType = contentType;
	}

	public static HTTPRequest create(String url, Method method) {
		return new HTTPRequest(url, method, null);
	}

	public static HTTPRequest create(String url, Method method, String contentType) {
		return new HTTPRequest(url, method, contentType);
	}

	public HTTPRequest setBody(Object body) {
		this.body = body;
		return this;
	}

	public HTTPRequest addHeader(String key, String value) {
		this.headers.put(key, value);
		return this;
	}

	@SuppressWarnings("Duplicates")
	public HTTPResponse execute() throws IOException {
		String responseText;
		int responseCode;
		String responseMessage;
		Map<String, List<String>> responseHeaders;
		HttpClient.log(this.method.name()+" -> "+this.url);
		URL u = new URL(this.url);
		HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();

		urlConnection.setAllowUserInteraction(true);
		// Each limit is 15000 ms; on expiry the connection throws a SocketTimeoutException, which
		// leaves execute as an IOException.
		urlConnection.setConnectTimeout(15000);
		urlConnection.setReadTimeout(15000);
		urlConnection.setRequestMethod(method.name());
		if (this.contentType != null){
			urlConnection.setRequestProperty("Content-Type", this.contentType);
		}
		urlConnection.setRequestProperty("User-Agent", userAgent);
		// These are set after the defaults, so a caller's Content-Type or User-Agent overrides
		// them.
		for (String k : this.headers.keySet()) {
			urlConnection.setRequestProperty(k, headers.get(k));
		}
		urlConnection.setDoInput(true);

		// GET never sends a body, even when one was set. getOutputStream already opens the
		// connection, so the later connect call has no further effect.
		if (this.method != Method.GET && this.body != null) {
			HttpClient.log(this.body.toString());
			urlConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.write(getBodyString().getBytes(StandardCharsets.UTF_8));
			wr.flush();
			wr.close();
		}

		urlConnection.connect();

		responseCode = urlConnection.getResponseCode();
		responseMessage = urlConnection.getResponseMessage();

		HttpClient.log(responseCode+" <- "+this.url);

		responseHeaders = urlConnection.getHeaderFields();
		// Error responses have no input stream, so their body is read from the error stream
		try {
			responseText = readStream(urlConnection, urlConnection.getInputStream());
		}catch (Exception e){
			try {
				// A null error stream makes readStream throw, so that case also lands in the inner
				// catch and leaves responseText null.
				responseText = readStream(urlConnection, urlConnection.getErrorStream());
			}catch (Exception ex){
				HttpClient.log("Request to "+this.url+" failed! Status: "+responseCode+" | Message: "+responseMessage, ex);
				responseText = null;
			}
		}

		// getResponseCode returns -1 for a reply that is not valid HTTP, which the <=1 test
		// catches. Example: a 200 whose body could not be read has a null responseText, so it
		// reaches the default branch and throws an HTTPException with code 200.
		if (responseCode >= 400 || responseCode <=1 || responseText == null) {
			switch (responseCode) {
				case 404:
					throw new NotFoundException(responseCode, "Error: " + responseText, new HTTPResponse(responseCode, responseText, responseHeaders, this));
				case 503:
				case 408:
				case 502:
				case 504:
					throw new ServiceUnavailableException(responseCode, "Error: " + responseText, new HTTPResponse(responseCode, responseText, responseHeaders, this));
				case 401:
					throw new UnauthorizedException(responseCode, "Error: " + responseText, new HTTPResponse(responseCode, responseText, responseHeaders, this));
				case 500:
					throw new InternalServerErrorException(responseCode, "Error: " + responseText, new HTTPResponse(responseCode, responseText, responseHeaders, this));
				case 403:
					throw new ForbiddenException(responseCode, "Error: " + responseText, new HTTPResponse(responseCode, responseText, responseHeaders, this));
				case 400:
					throw new BadRequestException(responseCode, "Error: " + responseText, new HTTPResponse(responseCode, responseText, responseHeaders, this));
				default:
					// Only this branch appends the URL to the message; a 429, for instance, ends
					// up here.
					throw new HTTPException(responseCode, "Error: " + responseText + ", from: " + u.toString(), new HTTPResponse(responseCode, responseText, responseHeaders, this));
			}
		}

		return new HTTPResponse(responseCode, responseText, responseHeaders, this);
	}

	/**
	 * Each line is appended with "\n", so CRLF endings become LF, any non-empty result ends in a
	 * newline, and an empty stream gives "". InputStreamReader decodes with the platform default
	 * charset.
	 */
	private String readStream(HttpURLConnection urlConnection, InputStream inputStream) throws IOException {
		String encoding = urlConnection.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			inputStream = new GZIPInputStream(inputStream);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String inputLine;
		StringBuffer stringBuffer = new StringBuffer();
		try {
			while ((inputLine = in.readLine()) != null) {
				stringBuffer.append(inputLine).append("\n");
			}
		} finally {
			// The finally block closes the reader and its stream even when a read throws.
			in.close();
		}
		return stringBuffer.toString();
	}

	public String getUrl() {
		return url;
	}

	public Method getMethod() {
		return method;
	}

	public String getBodyString() {
		// A String body is returned unchanged; a null body goes to Gson, which yields the text
		// "null".
		return ((body instanceof String) ? body.toString() : new Gson().toJson(body));
	}

	public String getCacheKey() {
		// Example: a GET with no body to URL u gives "GET:u:null", because the body text is
		// included for every method.
		return (new StringBuilder(this.getMethod().name())).append(':').append(this.getUrl()).append(':').append(this.getBodyString()).toString();
	}

}
