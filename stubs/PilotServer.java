/*
 * Stand-in for the price-pilot server that PilotTransport reads on the device: answers
 * GET /api/v1/price-pilot?id=ID from stubs/pilot.tsv on 127.0.0.1:8770. Run from the project root:
 * java stubs/PilotServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PilotServer {
    // Rows of the data file: pilot id, item name, price.
    static final List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "pilot.tsv")))
            if (!line.isBlank()) rows.add(line.split("\t"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8770), 0);
        server.createContext("/api/v1/price-pilot", PilotServer::answer);
        server.start();
        System.out.println("Price-pilot stand-in on http://127.0.0.1:8770");
    }

    static void answer(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        String id = raw != null && raw.startsWith("id=")
            ? URLDecoder.decode(raw.substring(3), StandardCharsets.UTF_8) : "";
        List<String> items = new ArrayList<>();
        for (String[] row : rows)
            if (row[0].equals(id))
                items.add("{\"name\":" + quote(row[1]) + ",\"price\":" + row[2] + "}");
        byte[] data = (items.isEmpty() ? "{\"status\":\"not_found\"}"
            : "{\"status\":\"ok\",\"id\":" + quote(id) + ",\"items\":[" + String.join(",", items) + "]}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(items.isEmpty() ? 404 : 200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
