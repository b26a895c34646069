/*
 * Calls the app's endpoint interfaces, built by HttpClient.create, against a JDK HttpServer on a
 * free loopback port. The server records each request as one line of method, URI, Content-Type,
 * Cookie and body, and answers with whatever status and answer hold when the request arrives, so
 * each test sets them before calling. Each test starts a new server and client, with JSON as the
 * default Content-Type, a session cookie added afterwards and the response cache cleared.
 */
package xyz.pelvitro.dhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.endpoint.BanApi;
import com.evnelix.plugdj.api.backend.endpoint.ChatApi;
import com.evnelix.plugdj.api.backend.model.BanArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.NotFoundException;

/** Endpoint interfaces of the app, called on a client from HttpClient.create, against a recording server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    private HttpServer server;
    /**
     * One entry for each request that reaches the server, in arrival order; the cache test counts
     * them.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile int status = 200;
    private volatile String answer = "{\"status\":\"ok\",\"data\":[],\"meta\":{}}";
    private HttpClient client;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the client's base URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before answering, so it can be logged with the request.
            in.transferTo(body);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " " + body.toString(StandardCharsets.UTF_8));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the answer is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        client = new HttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", headers,
                Executors.newSingleThreadExecutor(), PlugDJ.gson);
        client.addHeader("Cookie", "session=abc");
        // Cleared so that no answer stored before this test can stand in for the server.
        client.getCache().clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postFillsTheBodyTemplateAndDecodesTheAnswer() throws Exception {
        answer = "{\"status\":\"ok\",\"data\":[\"done\"],\"meta\":{}}";
        Response<StringArrayModel> response = client.create(BanApi.class)
                .addBan(7, PDJBanReason.NEGATIVE_ATTITUDE, PDJBanDuration.DAY).execute();

        // The body shows userID 7, NEGATIVE_ATTITUDE as its number 5 and DAY as "d"; the Cookie
        // header added after construction is sent too.
        assertEquals("POST /_/bans/add application/json session=abc {\"userID\":7,\"reason\":5,\"duration\":\"d\"}", seen.get(0));
        assertEquals("done", response.getBody().data[0]);
    }

    @Test
    public void queryAndPathParametersGoIntoTheUrl() throws Exception {
        client.create(ChatApi.class).getChatHistory(25).execute();
        client.create(ChatApi.class).deleteChat("3-abc").execute();

        // The recorded line is the failure message, so a mismatch shows the real request.
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /_/chat/history?limit=25 "));
        assertTrue(seen.get(1), seen.get(1).startsWith("DELETE /_/chat/3-abc "));
    }

    @Test
    public void aCachedCallIsAnsweredWithoutTheServerUntilItsTimeRunsOut() throws Exception {
        answer = "{\"status\":\"ok\",\"data\":[{\"id\":4,\"username\":\"bob\",\"reason\":2,\"duration\":\"h\","
                + "\"moderator\":\"alice\",\"timestamp\":\"2026-01-02 03:04:05\"}],\"meta\":{}}";
        BanArrayModel first = client.create(BanApi.class).listBans().execute().getBody();
        BanArrayModel second = client.create(BanApi.class).listBans().execute().getBody();

        // The second listBans is answered from the cache, so the server sees only one request.
        assertEquals(1, seen.size());
        // The numeric reason 2 and the duration "h" are decoded back into their enum constants.
        assertEquals(PDJBanReason.VERBAL_ABUSE_OR_OFFENSIVE_LANGUAGE, first.data[0].getReason());
        assertEquals(PDJBanDuration.HOUR, second.data[0].getDuration());
    }

    @Test
    public void errorStatusesComeBackAsTheirExceptions() throws Exception {
        status = 403;
        answer = "{\"status\":\"ban\",\"data\":[{\"e\":60}]}";
        try {
            client.create(BanApi.class).removeBan(3).execute();
            fail("403 must throw");
        } catch (ForbiddenException e) {
            assertEquals(403, e.getStatusCode());
            // The exception keeps the raw error body of the response.
            assertEquals(answer, e.getResponse().getBody().trim());
        }
        // Only the status changes here; the answer from the 403 case stays.
        status = 404;
        try {
            client.create(ChatApi.class).deleteChat("x").execute();
            fail("404 must throw");
        } catch (NotFoundException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
