package com.briveno.mobile.appstore;

import com.briveno.stubserver.StoreServer;

/**
 * Starts the stand-in store server (stubs/server) once per JVM for the tests and the start.
 */
public final class TestServer {
    private TestServer() {
    }

    public static void start() {
        StoreServer.start();
    }
}
