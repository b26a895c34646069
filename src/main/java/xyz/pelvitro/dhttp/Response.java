/*
 * Pairs the raw HTTPResponse with its decoded body; RestCall builds one per request, and the cache
 * stores the whole pair.
 */
package xyz.pelvitro.dhttp;

import xyz.pelvitro.dhttp.legacy.HTTPResponse;

public class Response<T> {

    private HTTPResponse rawResponse;
    private T body;

    protected Response(HTTPResponse rawResponse, T body) {
        this.rawResponse = rawResponse;
        this.body = body;
    }

    public HTTPResponse getRawResponse() {
        return rawResponse;
    }

    public T getBody() {
        return body;
    }

}
