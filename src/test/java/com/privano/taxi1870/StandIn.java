/*
 * Runs stubs/server.js under node as a child process on a chosen or free port, and a daemon reader
 * thread keeps each line it prints. Tests can wait for a line, POST JSON to the server and stop
 * it. The constructor returns only once the server has printed its listening line.
 */
package com.privano.taxi1870;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The dispatch server's stand-in (stubs/server.js), started on a free port for one test. */
class StandIn implements AutoCloseable {

    final int port;
    /**
     * A concurrent list, because the reader thread appends while test threads search it.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    StandIn() throws Exception {
        this(freePort());
    }

    /** Starts the stand-in on the given port: again on a closed one's port, after a network drop. */
    StandIn(int port) throws Exception {
        this.port = port;
        ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                .directory(new File("stubs"))
                .redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the stand-in was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The failure message carries every line seen, to show why startup failed.
        if (!printed("listening on " + port, 10)) {
            throw new IllegalStateException("stand-in did not start: " + lines);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port, which is released before node binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Waits for a line of the stand-in's output. */
    boolean printed(String line, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // Whole lines match exactly and any earlier line counts, so a line printed before the call
        // returns true at once.
        while (!lines.contains(line)) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** POSTs JSON to the stand-in; returns the answer's body. */
    String post(String path, String json, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 300 or above reads the error stream, so refusals come back as a body rather
        // than as an exception.
        InputStream in = conn.getResponseCode() < 300 ? conn.getInputStream() : conn.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    String emit(String json) throws Exception {
        return post("/emit", json, null);
    }

    @Override
    public void close() {
        // Ends the node process, freeing its port for StandIn(int).
        process.destroy();
    }
}
