package com.evnelix.plugdj;

import java.io.IOException;

import stubserver.Server;

/**
 * Starts the backend replacement (stubs/server) once for the tests of one sandbox and points the
 * app's setting "backend.url" at it, before the app first reads it.
 */
public final class TestBackend {

    private static Server server;

    private TestBackend() {
    }

    public static synchronized Server start() throws IOException {
        if (server == null) {
            server = Server.start(0);
            System.setProperty("backend.url", server.baseUrl());
        }
        return server;
    }
}
