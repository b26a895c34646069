/*
 * Turns an annotated interface into an HTTP client. create returns a dynamic proxy whose handler
 * reads each called method's annotations and arguments to build the URL, verb, body, content type
 * and headers of an HTTPRequest. The handler then runs that request directly, on the executor, or
 * wraps it in a RestCall. The base URL, default headers, executor and Gson belong to each client,
 * while the static logger and the InMemoryCache singleton are shared by all clients. Each call
 * copies the header map when it starts, so addHeader and removeHeader affect only later calls.
 */
package xyz.pelvitro.dhttp;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.HeaderParam;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.Produces;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.Summary;
import xyz.pelvitro.dhttp.annotations.Tags;
import xyz.pelvitro.dhttp.exception.HTTPException;
import xyz.pelvitro.dhttp.helper.Logger;
import xyz.pelvitro.dhttp.legacy.HTTPRequest;

public class HttpClient {

    /**
     * Protected because RestCall reads it directly to decode response bodies; the constructor
     * replaces this default.
     */
    protected Gson gson = new Gson();

    private String baseUrl;
    /**
     * Insertion-ordered, so headers reach each request in the order they were added; the
     * constructor copies defaultHeaders instead of keeping the caller's map.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Always replaced by the constructor argument; void-returning methods and RestCall.enqueue run
     * their requests on it.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * No constructor argument or setter changes this, so it is always the shared singleton.
     */
    private Cache cache = InMemoryCache.getInstance();

    public HttpClient(String baseUrl, Map<String, String> defaultHeaders, Executor executor, Gson gson) {
        this.baseUrl = baseUrl;
        this.headers.putAll(defaultHeaders);
        this.executor = executor;
        this.gson = gson;
    }

    /**
     * Static, so setLogger affects every client, and both log methods do nothing until a non-null
     * logger has been set.
     */
    private static Logger logger;

    public static void setLogger(Logger logger) {
        HttpClient.logger = logger;
    }

    public static void log(String msg) {
        if (logger != null) {
            logger.debug(msg);
        }
    }

    public static void log(String msg, Exception exception) {
        if (logger != null) {
            logger.log(msg, exception);
        }
    }

    public Cache getCache() {
        return cache;
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void removeHeader(String key) {
        this.headers.remove(key);
    }

    public String getHeader(String key) {
        return this.headers.get(key);
    }

    private String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * service must be an interface, as Proxy.newProxyInstance requires; the cast is unchecked, but
     * the proxy implements exactly that interface.
     */
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(
                service.getClassLoader(),
                new Class<?>[]{service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
                        StringBuilder url = new StringBuilder(baseUrl);
                        StringBuilder query = new StringBuilder();

                        // Null means no body is sent; GET and application/json stay in effect
                        // unless annotations change them.
                        StringBuilder json = null;
                        HTTPRequest.Method httpMethod = HTTPRequest.Method.GET;
                        String contentType = "application/json";
                        // Kept only to hand to RestCall, which uses its value as a cache TTL in
                        // milliseconds.
                        Order cache = null;

                        // Fetch method options
                        Map<String, String> requestHeaders = new LinkedHashMap<>(headers);
                        // Description, Summary, Path and Route each append their value to the URL
                        // and set GET, POST, PUT or DELETE respectively. A method-level Name sets
                        // the body template, Produces replaces the content type, and Tags adds
                        // fixed headers that override same-named defaults.
                        for (Annotation annotation : method.getAnnotations()) {
                            if (annotation instanceof Description) {
                                url.append(((Description) annotation).value());
                                httpMethod = HTTPRequest.Method.GET;
                            } else if (annotation instanceof Summary) {
                                url.append(((Summary) annotation).value());
                                httpMethod = HTTPRequest.Method.POST;
                            } else if (annotation instanceof Path) {
                                url.append(((Path) annotation).value());
                                httpMethod = HTTPRequest.Method.PUT;
                            } else if (annotation instanceof Route) {
                                url.append(((Route) annotation).value());
                                httpMethod = HTTPRequest.Method.DELETE;
                            } else if (annotation instanceof Name) {
                                json = new StringBuilder(((Name) annotation).value());
                            } else if (annotation instanceof Produces) {
                                contentType = ((Produces) annotation).value();
                            } else if (annotation instanceof Tags) {
                                for (String header : ((Tags) annotation).value()) {
                                    // Each Tags entry must read name:value, and spaces are not
                                    // trimmed. The split limit of 2 keeps any further colons in
                                    // the value, so X-Id:a:b sets X-Id to a:b. An entry with no
                                    // colon throws ArrayIndexOutOfBoundsException.
                                    String[] headerData = header.split(":", 2);
                                    requestHeaders.put(headerData[0], headerData[1]);
                                }
                            } else if (annotation instanceof Order) {
                                cache = (Order) annotation;
                            }
                        }

                        // Fetch param options
                        if (args != null) {
                            for (int i = 0; i < args.length; i++) {
                                final Object arg = args[i];
                                // Null arguments are skipped before the annotation check, so their
                                // placeholders stay literal (/users/{id} keeps {id}) and no query
                                // pair is added.
                                if (arg == null) continue;
                                boolean primitive = isPrimitive(arg.getClass());
                                Annotation[] parameterAnnotations = method.getParameterAnnotations()[i];
                                // Only arguments with no annotation at all are rejected; an
                                // unrecognised annotation is accepted and ignored.
                                if (parameterAnnotations.length < 1) {
                                    throw new UnsupportedOperationException("Parameter must have an annotation!");
                                }
                                for (Annotation pa : parameterAnnotations) {
                                    if (pa instanceof PathParam) {
                                        PathParam pathParam = (PathParam) pa;
                                        // Replaces every {name} occurrence with
                                        // String.valueOf(arg), without encoding, so /users/{id}
                                        // with 42 becomes /users/42.
                                        String updatedUrl = url.toString().replace("{" + pathParam.value() + "}", String.valueOf(arg));
                                        url.setLength(0);
                                        url.append(updatedUrl);
                                    } else if (pa instanceof QueryParam) {
                                        QueryParam queryParam = (QueryParam) pa;
                                        String valueToSet = arg.toString();
                                        // Objects other than Strings and boxed numbers or booleans
                                        // are inserted as JSON, while strings and boxed values go
                                        // through ValueEscaper. The target is the body template,
                                        // so a Name on the method or on an earlier parameter must
                                        // already have set json.
                                        if (!primitive && arg.getClass() != String.class) {
                                            valueToSet = toJson(arg);
                                        } else {
                                            valueToSet = ValueEscaper.escape(arg.toString());
                                        }
                                        String updatedJson = json.toString().replace("{" + queryParam.value() + "}", valueToSet);
                                        json.setLength(0);
                                        json.append(updatedJson);
                                    } else if (pa instanceof HeaderParam) {
                                        HeaderParam headerParam = (HeaderParam) pa;
                                        // HeaderParam pairs form the URL query string. The first
                                        // pair gets ?, later ones get &, and values are
                                        // form-encoded as UTF-8, so page=2 then q="a b" give
                                        // ?page=2&q=a+b; names are not encoded.
                                        if (query.length() == 0) {
                                            query.append("?");
                                        } else {
                                            query.append("&");
                                        }
                                        query.append(headerParam.value()).append("=").append(URLEncoder.encode(String.valueOf(arg), "UTF-8"));
                                    } else if (pa instanceof Name) {
                                        if (primitive) {
                                            throw new IllegalArgumentException("Annotation @Data cannot accept primitives!");
                                        }
                                        // Replaces the whole body with the argument's JSON,
                                        // discarding any template and any substitutions made for
                                        // earlier parameters.
                                        json = new StringBuilder(toJson(arg));
                                    }
                                }
                            }
                        }

                        if (query != null) {
                            // Appended only after every path parameter has been substituted; an
                            // empty builder adds nothing.
                            url.append(query);
                        }

                        HTTPRequest request = HTTPRequest.create(url.toString(), httpMethod, contentType);
                        if (json != null) {
                            request.setBody(json.toString());
                        }

                        for (String key : requestHeaders.keySet()) {
                            request.addHeader(key, requestHeaders.get(key));
                        }

                        Object returnObject = null;
                        Class<?> returnType = method.getReturnType();

                        // A void method fires the request on the executor and returns null at
                        // once; failures are only printed, so the caller never sees errors or
                        // responses.
                        if (returnType == void.class) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        request.execute();
                                    } catch (IOException | HTTPException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (returnType == RestCall.class) {
                            Type genericReturnType = method.getGenericReturnType();

                            // The element type comes from the declared type argument, so
                            // RestCall<User> decodes into User, and the call is returned
                            // unexecuted for the caller to execute or enqueue. A raw RestCall
                            // return type skips this branch and the proxy returns null.
                            if (genericReturnType instanceof ParameterizedType) {
                                ParameterizedType parameterizedType = (ParameterizedType) genericReturnType;
                                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();

                                Class<?> clazz = (Class<?>) actualTypeArguments[0];
                                returnObject = new RestCall<>(clazz, request, HttpClient.this, cache);
                            }
                        } else {
                            // Any other return type runs synchronously on the caller's thread and
                            // returns only the decoded body, dropping the raw response.
                            RestCall<?> restCall = new RestCall<>(returnType, request, HttpClient.this, cache);
                            Response<?> response = restCall.execute();
                            returnObject = response.getBody();
                        }
                        return returnObject;
                    }
                });
    }

    protected Executor getExecutor() {
        return executor;
    }

    /**
     * Receives arg.getClass(), so only the boxed classes can match; Character is not listed, so a
     * char argument is treated as an object.
     */
    private final boolean isPrimitive(Class clazz) {
        return clazz == int.class
                || clazz == boolean.class
                || clazz == double.class
                || clazz == float.class
                || clazz == byte.class
                || clazz == short.class
                || clazz == long.class
                || clazz == Integer.class
                || clazz == Boolean.class
                || clazz == Double.class
                || clazz == Float.class
                || clazz == Byte.class
                || clazz == Short.class
                || clazz == Long.class;
    }

}
