/*
 * Runs the app's websocket client against a websocket server on a free local port, recording each
 * text frame the server receives and each event the session manager hands to a listener registered
 * for two event types. setUp starts the server, waits until it has bound, builds the app instance
 * and registers the listener. The test then connects, checks that the first frame is the auth
 * frame, pushes frames from the server side and waits, with the main looper pumped, until the
 * expected events arrive. tearDown disconnects the client before stopping the server.
 */
package com.evnelix.plugdj.api.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.api.events.AckEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceAlertEvent;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's websocket client against a local websocket server. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    /**
     * The server's socket thread writes this list and the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The listener adds two entries for each event, the handler and then its data, so a size of 2
     * means exactly one dispatched event.
     */
    private final List<Object> dispatched = new CopyOnWriteArrayList<>();
    private WebSocketServer server;
    private PlugDJ plugDJ;

    @Before
    public void setUp() throws Exception {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { received.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { }
        };
        // Port 0 lets the OS choose the port, and getPort returns 0 until the server has bound, so
        // the loop below must finish before the URL is built.
        server.start();
        while (server.getPort() == 0) Thread.sleep(10);
        plugDJ = PlugDJInstance.getOrCreate(RuntimeEnvironment.getApplication(), "cookie-ws");
        // Only AckEvent and PlugMaintenanceAlertEvent are subscribed, so any other event in the
        // frames never reaches this list.
        plugDJ.getSessionManager().register(new WebSocketEventDispatcher.WebSocketEventListener() {
            @Override
            public void onAppEvent(PlugDJ p, EventHandler handler, com.evnelix.plugdj.api.model.PDJRoomState state, Object data) {
                dispatched.add(handler);
                dispatched.add(data);
            }
        }, AckEvent.class, PlugMaintenanceAlertEvent.class);
    }

    @After
    public void tearDown() throws Exception {
        plugDJ.getWebSocket().disconnect();
        server.stop(1000);
    }

    @Test
    public void authFirstThenFramesReachTheirHandlers() throws Exception {
        WebSocketClient client = plugDJ.getWebSocket();
        client.connect("ws://127.0.0.1:" + server.getPort() + "/", "token-1");
        client.openSocket();
        waitFor(() -> received.size() == 1);
        // The first frame must be exactly the auth frame, with "auth" as the action, the token as
        // "p" and only digits as "t". The frame text is passed as the assertion message so that a
        // mismatch shows it.
        assertTrue(received.get(0), received.get(0).matches("\\{\"a\":\"auth\",\"p\":\"token-1\",\"t\":\\d+}"));
        assertEquals(WebSocketClient.State.CONNECTED, client.getState());

        for (WebSocket conn : server.getConnections()) {
            // The maintenance alert is tagged with a room the app is not in, and "h" is a bare
            // frame. The test expects neither to add entries, so only the ack fills the two slots.
            conn.send("[{\"a\":\"plugMaintenanceAlert\",\"p\":15,\"s\":\"some-other-room\"}]");
            conn.send("[{\"a\":\"ack\",\"p\":\"7\",\"s\":\"dashboard\"}]");
            conn.send("h");
        }
        waitFor(() -> dispatched.size() == 2);
        assertTrue(dispatched.get(0) instanceof AckEvent);
        // The ack's payload is sent as the string "7", but the listener receives the integer 7.
        assertEquals(7, dispatched.get(1));
    }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 s in all. Each round idles the Robolectric main
     * looper so that posted callbacks run. A final idle and check turn a timeout into an assertion
     * failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
