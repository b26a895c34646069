// Stand-in for the app's backend, written from the app's own calls: a small HTTP/1.1 server on
// loopback (REST under _/, the session cookie, the outside hosts the app names) plus the realtime
// websocket. State lives in memory (see Backend); the seed file gives a fresh start something to
// browse. It contacts no other address.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Server {

    /** Port of the HTTP side when started from main; 0 picks a free one. */
    public static final String PORT_PROPERTY = "stubserver.port";

    final Backend backend;
    private final ServerSocket http;
    private final Socket_ ws;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "stub-http"));
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-timer"));
    private volatile boolean running = true;

    private Server(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = new ServerSocket(port, 64, lo);
        ws = new Socket_(new InetSocketAddress(lo, 0));
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        try {
            // The websocket port is known only once it is bound.
            synchronized (ws) {
                while (ws.getPort() == 0 && !ws.failed) ws.wait(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backend = new Backend(this);
        pool.execute(this::acceptLoop);
        // Keep-alive well inside the client's 30 s read timeout.
        timer.scheduleAtFixedRate(ws::heartbeat, 10, 10, TimeUnit.SECONDS);
    }

    /** Starts the server on loopback; port 0 picks a free port. */
    public static Server start(int port) throws IOException {
        return new Server(port);
    }

    /** Base address of the HTTP side, ending in '/', e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/";
    }

    /** Address of the websocket that the init answer hands out. */
    public String socketUrl() {
        return "ws://127.0.0.1:" + ws.getPort() + "/";
    }

    public void stop() {
        running = false;
        try {
            http.close();
        } catch (IOException ignored) {
        }
        try {
            ws.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty(PORT_PROPERTY, "8080"));
        Server s = start(port);
        System.out.println("Backend stand-in on " + s.baseUrl() + " (websocket " + s.socketUrl() + ")");
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---------------------------------------------------------------- HTTP

    /** One parsed request. Header names are lower case. */
    static final class Req {
        String method, path, rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String cookie(String name) {
            String c = headers.get("cookie");
            if (c == null) return null;
            for (String part : c.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new Fail(400, "requestError", "Bad request body");
        }
    }

    /** One answer. */
    static final class Res {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final List<String[]> headers = new ArrayList<>();

        static Res of(int code, String type, byte[] body) {
            Res r = new Res();
            r.code = code;
            r.type = type;
            r.body = body;
            return r;
        }

        static Res text(int code, String type, String body) {
            return of(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error answer: HTTP code, backend status name and the data array. */
    static final class Fail extends RuntimeException {
        final int code;
        final String status;
        final JsonArray data = new JsonArray();

        Fail(int code, String status, Object message) {
            super(status);
            this.code = code;
            this.status = status;
            if (message instanceof JsonElement) data.add((JsonElement) message);
            else if (message != null) data.add(String.valueOf(message));
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = http.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            Req req = read(in);
            if (req == null) return;
            Res res;
            try {
                res = handle(req);
            } catch (Fail f) {
                JsonObject o = new JsonObject();
                o.addProperty("status", f.status);
                o.add("data", f.data);
                res = Res.text(f.code, "application/json; charset=utf-8", o.toString());
            } catch (RuntimeException e) {
                e.printStackTrace();
                JsonObject o = new JsonObject();
                o.addProperty("status", "requestError");
                JsonArray d = new JsonArray();
                d.add(String.valueOf(e));
                o.add("data", d);
                res = Res.text(500, "application/json; charset=utf-8", o.toString());
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(res.code).append(' ').append(reason(res.code)).append("\r\n");
            h.append("Content-Type: ").append(res.type).append("\r\n");
            h.append("Content-Length: ").append(res.body.length).append("\r\n");
            for (String[] kv : res.headers) h.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(req.method)) out.write(res.body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 503: return "Service Unavailable";
            default: return code < 400 ? "OK" : "Error";
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }

    private static Req read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        // The target may hold raw spaces (the app appends search words unencoded), so the method
        // is up to the first space and the version after the last one.
        int a = first.indexOf(' '), b = first.lastIndexOf(' ');
        if (a < 0 || b <= a) return null;
        Req r = new Req();
        r.method = first.substring(0, a).toUpperCase(Locale.ROOT);
        String target = first.substring(a + 1, b);
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int p = target.indexOf('/', target.indexOf("//") + 2);
            target = p < 0 ? "/" : target.substring(p);
        }
        int q = target.indexOf('?');
        r.path = decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"));
        r.rawQuery = q < 0 ? "" : target.substring(q + 1);
        for (String kv : r.rawQuery.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            r.query.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
        }
        String h;
        while ((h = line(in)) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        String len = r.headers.get("content-length");
        if (len != null) {
            r.body = in.readNBytes(Integer.parseInt(len.trim()));
        } else if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String size;
            while ((size = line(in)) != null) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) break;
                body.write(in.readNBytes(n));
                line(in);
            }
            r.body = body.toByteArray();
        }
        return r;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return s;
        }
    }

    private Res handle(Req req) {
        String path = req.path;
        int api = path.indexOf("/_/");
        if (api >= 0) return backend.rest(req, path.substring(api + 3));
        Res r = Hosts.answer(this, req);
        if (r != null) return r;
        throw new Fail(404, "notFound", "No such path: " + path);
    }

    // ---------------------------------------------------------------- websocket

    /** Frame for the client: [{"a":name,"p":payload,"s":slug}]. */
    static String frame(String event, JsonElement payload, String slug) {
        JsonObject o = new JsonObject();
        o.addProperty("a", event);
        if (payload != null) o.add("p", payload);
        o.addProperty("s", slug);
        JsonArray a = new JsonArray();
        a.add(o);
        return a.toString();
    }

    void send(WebSocket conn, String text) {
        if (conn != null && conn.isOpen()) {
            try {
                conn.send(text);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private final class Socket_ extends WebSocketServer {
        volatile boolean failed;

        Socket_(InetSocketAddress address) {
            super(address);
            setConnectionLostTimeout(0);
        }

        void heartbeat() {
            for (WebSocket c : getConnections()) send(c, "h");
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            backend.socketClosed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JsonElement e = JsonParser.parseString(message);
                JsonObject o = e.isJsonArray() ? e.getAsJsonArray().get(0).getAsJsonObject() : e.getAsJsonObject();
                String a = o.has("a") ? o.get("a").getAsString() : "";
                JsonElement p = o.get("p");
                String text = p == null || p.isJsonNull() ? "" : p.isJsonPrimitive() ? p.getAsString() : p.toString();
                if ("auth".equals(a)) {
                    if (backend.socketAuth(conn, text)) send(conn, frame("ack", new JsonPrimitive(1), "dashboard"));
                    else conn.close(1008, "bad token");
                } else if ("chat".equals(a)) {
                    backend.socketChat(conn, text);
                }
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failed = true;
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        @Override
        public void onStart() {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
