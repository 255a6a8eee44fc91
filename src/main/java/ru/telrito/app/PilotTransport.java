package ru.telrito.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class PilotTransport {
    static String path(String method, String path, String query) {
        if (!"GET".equals(method) || !"/api/v1/price-pilot".equals(path)) return null;
        // Exact string comparison: extra parameters or any other encoding of the same value are
        // refused.
        if (!"id=velfarm20".equals(query) && !"id=velfarm30".equals(query))
            return null;
        return path + "?" + query;
    }

    static byte[] limited(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = input.read(chunk)) != -1) {
            // Throws once the total would exceed 65536 bytes; exactly 65536 bytes passes.
            if (out.size() + n > 64 * 1024)
                throw new IOException("Oversized response");
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] read(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
            new URL("http://127.0.0.1:8770" + path).openConnection();
        // Without redirects, a 3xx reply fails the 200 check below just like an error status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException("Unavailable server");
            String type = connection.getContentType();
            // A case-sensitive prefix check: "application/json; charset=utf-8" passes, but an
            // upper-case type does not.
            if (type == null || !type.startsWith("application/json"))
                throw new IOException("Invalid response");
            try (InputStream input = connection.getInputStream()) {
                return limited(input);
            }
        } finally {
            connection.disconnect();
        }
    }
}
