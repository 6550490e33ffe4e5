package com.weltatec.blackpinksongallnew;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests: /NAME.wav serves stubs/audio/NAME.wav as audio/wav
 * unless NAME.wav is in {@link #missing}, /page.html an HTML page, {@link #slow} 3 MiB whose second
 * part waits for {@link #release}, and any other path a 404.
 */
final class TestServer implements AutoCloseable {
    /**
     * 3 * 1024 * 1024 = 3145728 bytes; the slow response sends 3144704 of them at once and the
     * last 1024 only after the latch opens.
     */
    static final int BIG_SIZE = 3 * 1024 * 1024;
    final CountDownLatch release = new CountDownLatch(1);
    final Set<String> missing = new HashSet<>();
    /**
     * Volatile because tests reassign it from their own thread while the handler reads it on the
     * server's thread.
     */
    volatile String slow = "big.bin";
    private final HttpServer server;

    TestServer(int port) throws IOException {
        // Backlog 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash turns "/track1.wav" into "track1.wav"; a bare "/" gives
            // an empty name, which ends in the 404 branch.
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = Paths.get("stubs/audio", name);
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.equals("page.html")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // Length 0 announces a chunked body of unknown size.
                    exchange.sendResponseHeaders(200, 0);
                    out.write("<html></html>".getBytes());
                } else if (name.equals(slow)) {
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    // The full length is declared up front, so the client expects 3145728 bytes
                    // even while the server is still holding back the tail.
                    exchange.sendResponseHeaders(200, BIG_SIZE);
                    out.write(new byte[BIG_SIZE - 1024]);
                    out.flush();
                    // If nothing counts down within 20 seconds, the wait times out and the
                    // remaining 1024 bytes are sent anyway.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[1024]);
                } else if (name.endsWith(".wav") && Files.exists(file) && !missing.contains(name)) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, out);
                } else {
                    // -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    /**
     * Builds the URL from the port actually bound, not the one requested.
     */
    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
