/*
 * Checks page-originated API requests against a fixed set of GET endpoints and fetches the
 * accepted ones from the catalog server. path() turns a method, an encoded path and an encoded
 * query into a rebuilt relative URL, or null on rejection. read() appends that URL to the base
 * taken from the catalog.url system property. It accepts only a 200 or 404 JSON reply and returns
 * the status with a body capped by limited(). read() does no checking of its own, so it should
 * only be given path() output.
 */
package ru.telrito.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class CatalogTransport {
    /**
     * Holds the upstream status (200 or 404, the only ones read() lets through) and the body
     * bytes, so the caller can pass both to the page.
     */
    static final class Result { final int status; final byte[] body; Result(int s, byte[] b) {status=s; body=b;} }

    // Only whitelisted endpoints with exactly their expected query keys are forwarded.
    static String path(String method, String path, String query) {
        // Anything but GET, and any path outside the four cases below, yields null, which
        // NativeCatalog turns into a 404.
        if (!"GET".equals(method) || path == null) return null;
        final Set<String> allowed;
        switch (path) {
            // The status endpoint takes no parameters, so any non-empty query fails the key checks
            // below.
            case "/api/v1/status": allowed = new HashSet<>(); break;
            case "/api/v1/products": allowed = new HashSet<>(Arrays.asList("q")); break;
            case "/api/v1/barcode": allowed = new HashSet<>(Arrays.asList("code")); break;
            case "/api/v1/offers": allowed = new HashSet<>(Arrays.asList("productId","city")); break;
            default: return null;
        }
        Map<String,String> values = new LinkedHashMap<>();
        try {
            if (query != null && !query.isEmpty()) {
                // The length limit applies to the still-encoded query, before any decoding.
                if (query.length() > 2048) return null;
                // The -1 limit keeps trailing empty pieces, so "q=a&" yields an empty pair that
                // fails the two-part test.
                for (String pair : query.split("&", -1)) {
                    // The limit of 2 lets a value contain '=': "q=a=b" gives key q and value
                    // "a=b".
                    String[] part = pair.split("=", 2);
                    if (part.length != 2) return null;
                    // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                    // malformed percent escape, which the catch below turns into a rejection.
                    String key = URLDecoder.decode(part[0], "UTF-8");
                    String value = URLDecoder.decode(part[1], "UTF-8");
                    // Rejects unknown or repeated keys, blank values, values over 200 characters,
                    // and values with control characters or DEL.
                    if (!allowed.contains(key) || values.containsKey(key) || value.trim().isEmpty()
                        || value.length() > 200 || value.chars().anyMatch(c -> c < 0x20 || c == 0x7f))
                        return null;
                    values.put(key, value);
                }
            }
            // Every allowed key must appear exactly once: an offers query with only productId
            // fails here, and status passes only with no query, where both sets are empty.
            if (!values.keySet().equals(allowed)) return null;
            // Barcodes must be all digits, either 8 long or 12 to 14 long: a 13-digit code passes
            // and a 10-digit one fails.
            if (values.containsKey("code") && !values.get("code").matches("(?:[0-9]{8}|[0-9]{12,14})"))
                return null;
            // Rebuild the query from the decoded values so only re-encoded data reaches the server.
            StringBuilder out = new StringBuilder(path);
            // The first pair gets '?' because the path holds none, and later pairs get '&'. Keys
            // keep their arrival order and come from the allowed set, so only values need
            // encoding.
            for (Map.Entry<String,String> e : values.entrySet())
                out.append(out.indexOf("?") < 0 ? '?' : '&')
                   .append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            return out.toString();
        } catch (IllegalArgumentException | IOException e) { return null; }
    }

    /**
     * Reads the whole stream but throws once the total would exceed 1 MiB; the check comes before
     * the write, so exactly 1048576 bytes is still accepted.
     */
    static byte[] limited(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192]; int n;
        while ((n = input.read(chunk)) != -1) {
            if (out.size() + n > 1024 * 1024)
                throw new IOException("Oversized response");
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    static Result read(String path) throws IOException {
        // path always starts with '/', so it is appended straight onto the base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("catalog.url", "https://api.catalog-service.example") + path).openConnection();
        // Redirects are not followed, so a 3xx reply shows up as its own status and is rejected
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            // A 404 is kept so the page sees a not-found answer. Every other status becomes an
            // IOException, which NativeCatalog reports as a 503.
            if (status != 200 && status != 404) throw new IOException("Unavailable server");
            String type = connection.getContentType();
            // Only the media type before any ';' parameter is compared, case-insensitively, so
            // "application/json; charset=utf-8" passes.
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
                throw new IOException("Invalid response");
            // A 404 body comes from the error stream, which is null when the server sent no body.
            try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new IOException("Empty response");
                return new Result(status, limited(input));
            }
        } finally { connection.disconnect(); }
    }
}
