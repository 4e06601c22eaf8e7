/*
 * Holds at most one StreamServer in this class, created and started on first call. Tests and
 * StartScreen can call start freely, and stop lets a test begin again with a fresh server whose
 * listener counts are reset.
 */
package com.nortaza.jw_music;

import java.io.File;
import java.io.IOException;

import stubs.StreamServer;

/**
 * Starts the stub stream server of stubs/ once, on the port that the sample data names.
 */
final class Stub {

    static final String URL = "http://localhost:8766/";

    private static StreamServer server;

    static synchronized void start() throws IOException {
        if (server == null) {
            server = new StreamServer(8766, new File("stubs/files"));
            server.start();
        }
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
