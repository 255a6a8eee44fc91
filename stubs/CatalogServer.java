/*
 * Stand-in for the remote catalog service that CatalogTransport reads: answers its four GET
 * endpoints from stubs/catalog.tsv on 127.0.0.1. Run from the project root:
 * java stubs/CatalogServer.java PORT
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CatalogServer {
    // Rows of the data file: "product", id, name, barcode; or "offer", product id, city, pharmacy, price.
    static final List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "catalog.tsv")))
            if (!line.isBlank()) rows.add(line.split("\t"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/", CatalogServer::answer);
        server.start();
        System.out.println("Catalog stand-in on http://127.0.0.1:" + args[0]);
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] part = pair.split("=", 2);
                query.put(URLDecoder.decode(part[0], StandardCharsets.UTF_8),
                    part.length > 1 ? URLDecoder.decode(part[1], StandardCharsets.UTF_8) : "");
            }
        List<String> items = new ArrayList<>();
        String body = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/api/v1/status":
                body = "{\"status\":\"ok\"}";
                break;
            case "/api/v1/products":
                String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                for (String[] row : rows)
                    if (row[0].equals("product") && row[2].toLowerCase(Locale.ROOT).contains(q)) items.add(product(row));
                body = "{\"items\":[" + String.join(",", items) + "]}";
                break;
            case "/api/v1/barcode":
                for (String[] row : rows)
                    if (row[0].equals("product") && row[3].equals(query.get("code"))) body = product(row);
                break;
            case "/api/v1/offers":
                for (String[] row : rows)
                    if (row[0].equals("offer") && row[1].equals(query.get("productId"))
                        && row[2].equalsIgnoreCase(query.get("city")))
                        items.add("{\"pharmacy\":" + quote(row[3]) + ",\"price\":" + row[4] + "}");
                body = "{\"items\":[" + String.join(",", items) + "]}";
                break;
            default:
        }
        byte[] data = (body != null ? body : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body != null ? 200 : 404, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String product(String[] row) {
        return "{\"id\":" + quote(row[1]) + ",\"name\":" + quote(row[2]) + ",\"barcode\":" + quote(row[3]) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
