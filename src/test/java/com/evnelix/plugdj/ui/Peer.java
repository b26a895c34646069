/*
 * Acts as a second user for UI tests: a Harness.OtherDevice holds the REST session, and a
 * websocket client, authenticated with a token fetched over that session, keeps every incoming
 * frame. The constructor blocks until some frame contains "ack" and fails the test after 15
 * seconds, so a built Peer can chat at once. Callers close it to shut the socket.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.fail;

import com.evnelix.plugdj.manager.Harness;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Another user on another device: plain HTTP and websocket calls to stubs/server under its own session. */
final class Peer {

    /**
     * Synchronized because the socket thread appends while test threads read; iteration must hold
     * its lock, as heard does.
     */
    final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private final Harness.OtherDevice device;
    private final WebSocketClient socket;

    Peer(String email, String password) throws Exception {
        device = new Harness.OtherDevice(email, password);
        String token = call("GET", "_/auth/token", null).get(0).getAsString();
        // The socket address is the "s" field of the device's init data.
        socket = new WebSocketClient(new URI(device.init.get("s").getAsString())) {
            public void onOpen(ServerHandshake handshake) {
                send("{\"a\":\"auth\",\"p\":\"" + token + "\"}");
            }

            public void onMessage(String message) {
                frames.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        socket.connectBlocking();
        long end = System.currentTimeMillis() + 15000;
        // Polls every 10 ms for the server's ack of the auth frame.
        while (frames.stream().noneMatch(f -> f.contains("\"ack\""))) {
            if (System.currentTimeMillis() > end) fail("no socket ack");
            Thread.sleep(10);
        }
    }

    Peer join(String slug) throws Exception {
        call("POST", "_/rooms/join", "{\"slug\":\"" + slug + "\"}");
        return this;
    }

    void chat(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("a", "chat");
        o.addProperty("p", text);
        socket.send(o.toString());
    }

    /** How many chat lines with this text came over the socket. */
    int heard(String text) {
        int n = 0;
        synchronized (frames) {
            for (String f : frames) {
                // Only frames that are JSON arrays are read; each element is one event.
                if (!f.startsWith("[")) continue;
                for (com.google.gson.JsonElement e : JsonParser.parseString(f).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    if ("chat".equals(o.get("a").getAsString()) && text.equals(o.getAsJsonObject("p").get("message").getAsString())) n++;
                }
            }
        }
        return n;
    }

    /** The room state as this user reads it. */
    JsonObject state() throws Exception {
        return call("GET", "_/rooms/state", null).get(0).getAsJsonObject();
    }

    void close() {
        socket.close();
    }

    /** A REST call that must succeed; returns its data. */
    JsonArray call(String method, String path, String body) throws Exception {
        return device.call(method, path, body);
    }
}
