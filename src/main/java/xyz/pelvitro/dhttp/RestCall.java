/*
 * Wraps one prepared HTTPRequest together with the class its body decodes into. It runs that
 * request either on the calling thread through execute or on the client's executor through
 * enqueue. Decoding uses the client's Gson unless the target is String, and when an Order
 * annotation is present the client's shared cache can skip the network.
 */
package xyz.pelvitro.dhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.helper.ErrorCallback;
import xyz.pelvitro.dhttp.helper.SuccessCallback;
import xyz.pelvitro.dhttp.legacy.HTTPRequest;
import xyz.pelvitro.dhttp.legacy.HTTPResponse;

public class RestCall<T> {

    private Class<? extends T> type;
    private HTTPRequest request;
    private HttpClient client;

    private Order cache;

    public RestCall(Class<? extends T> type, HTTPRequest request, HttpClient httpClient, Order cache) {
        this.type = type;
        this.request = request;
        this.client = httpClient;
        this.cache = cache;
    }

    public HttpClient getClient() {
        return client;
    }

    /**
     * The key is request.getCacheKey(). With no Order the request always runs and nothing is stored;
     * otherwise a stored Response is reused until its TTL from cache.value() runs out.
     */
    public Response<T> execute() throws IOException {
        String keyName = this.request.getCacheKey();
        Response<T> response;
        if (cache == null || client.getCache().isMissing(keyName)) {
            HTTPResponse r = this.request.execute();
            String bodyString = r.getBody();
            Object body;
            // String targets receive the body text as-is, without JSON parsing.
            if (this.type != String.class) {
                body = client.gson.fromJson(bodyString, this.type);
            } else {
                body = bodyString;
            }
            // The whole Response, including the raw response, is what gets cached, so a cache hit
            // returns this same object to every later caller.
            response = new Response<>(r, (T) body);
            if (cache != null) {
                client.getCache().put(keyName, response, cache.value());
            }
        } else {
            HttpClient httpClient = client;
            httpClient.log("Using cache for " + this.request.getUrl() + " [" + keyName + "]");
            response = client.getCache().get(keyName);
        }
        return response;
    }

    public void enqueue(SuccessCallback<T> successCallback, ErrorCallback errorCallback) {
        // Captures the enqueuing thread's stack now, because the worker thread's trace would not
        // show where the call came from; it is appended to any failure's own trace.
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        this.client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<T> response = RestCall.this.execute();
                    successCallback.onSuccess(RestCall.this, response, response.getBody());
                } catch (Exception e) {
                    List<StackTraceElement> elements = new ArrayList<>(Arrays.asList(e.getStackTrace()));
                    elements.addAll(Arrays.asList(stacktrace));
                    e.setStackTrace(elements.toArray(new StackTraceElement[0]));
                    errorCallback.onError(e, RestCall.this);
                }
            }
        });
    }

}
