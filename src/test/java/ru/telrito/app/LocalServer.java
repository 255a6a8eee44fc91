/*
 * Runs a real HTTP server on the loopback address so tests can point the app at it. Calling answer
 * changes what every following request gets. The handler counts requests and keeps the last raw
 * query, so tests can check what the app sent.
 */
package ru.telrito.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A loopback HTTP server that answers every request with the status, type and body set on it. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
    int requests;
    String lastQuery;

    /**
     * Port 0 lets the system pick a free port; url reads back the one actually bound.
     */
    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests++;
            // Kept raw and still percent-encoded, so tests see the app's exact encoding.
            lastQuery = exchange.getRequestURI().getRawQuery();
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body is never empty in these tests; in the HttpServer API a length of 0 would
            // mean a chunked body instead.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void answer(int status, String type, String body) {
        this.status = status;
        this.type = type;
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges; requests after this fail to connect.
        server.stop(0);
    }
}
