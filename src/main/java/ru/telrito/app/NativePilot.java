/*
 * Serves the price-pilot endpoint for the page on the asset origin, plus a runtime-config.js with
 * the pilot flag set. Queries that PilotTransport accepts are fetched from a server on the
 * device's loopback address and returned as 200 JSON. A rejected request gets a 404 with "{}", and
 * any fetch failure gets a 503 with an error code.
 */
package ru.telrito.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class NativePilot {
    /**
     * Same reply shape as NativeCatalog: no-store caching, and "Unavailable" for any status other
     * than 200.
     */
    private static WebResourceResponse response(String mime, int code, byte[] body) {
        return new WebResourceResponse(mime, "UTF-8", code,
            code == 200 ? "OK" : "Unavailable",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(body));
    }

    static WebResourceResponse intercept(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"https".equals(url.getScheme())
            || !"appassets.androidplatform.net".equals(url.getHost())
            || url.getPort() != -1 || url.getUserInfo() != null) return null;
        if ("GET".equals(request.getMethod())
            && "/assets/runtime-config.js".equals(url.getPath()))
            return response("application/javascript", 200,
                "window.MedRuntime={catalog:true,pilot:true,readOnly:true};"
                    .getBytes(StandardCharsets.UTF_8));
        // The prefix test also catches longer paths, which then fail PilotTransport's exact path
        // check and get a 404.
        if (!url.getPath().startsWith("/api/v1/price-pilot")) return null;
        String path = PilotTransport.path(request.getMethod(),
            url.getEncodedPath(), url.getEncodedQuery());
        if (path == null)
            return response("application/json", 404, "{}".getBytes(StandardCharsets.UTF_8));
        try {
            // read() returns only when the upstream reply was 200, so 200 is passed on here.
            return response("application/json", 200, PilotTransport.read(path));
        } catch (IOException exception) {
            return response("application/json", 503,
                "{\"status\":\"unavailable\",\"errorCode\":\"local_server_unavailable\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
