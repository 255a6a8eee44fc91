/*
 * Answers the page's requests on the asset origin that are meant for the catalog: a fixed
 * runtime-config.js script and /api/ calls, which CatalogTransport checks and forwards. A rejected
 * request gets a 404 with "{}", and an upstream failure gets a 503 JSON error. Requests for other
 * origins or paths return null, so the WebView client tries the next handler.
 */
package ru.telrito.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class NativeCatalog {
    /**
     * Every reply carries Cache-Control: no-store, and any status other than 200 gets the reason
     * phrase "Unavailable".
     */
    static WebResourceResponse response(String mime, int status, byte[] body) {
        return new WebResourceResponse(mime, "UTF-8", status,
            status == 200 ? "OK" : "Unavailable", Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(body));
    }

    static WebResourceResponse intercept(WebResourceRequest request) {
        Uri url = request.getUrl();
        // An explicit port or user info means the URL is not exactly the app origin, so the
        // request is left alone.
        if (!"https".equals(url.getScheme())
            || !"appassets.androidplatform.net".equals(url.getHost())
            || url.getPort() != -1 || url.getUserInfo() != null) return null;
        if ("GET".equals(request.getMethod())
            && "/assets/runtime-config.js".equals(url.getPath()))
            return response("application/javascript", 200,
                "window.MedRuntime={catalog:true,pilot:false,readOnly:true};"
                    .getBytes(StandardCharsets.UTF_8));
        if (url.getPath() == null || !url.getPath().startsWith("/api/")) return null;
        // The still-encoded path and query are passed so that CatalogTransport decodes each key
        // and value only once.
        String remote = CatalogTransport.path(request.getMethod(),
            url.getEncodedPath(), url.getEncodedQuery());
        if (remote == null)
            return response("application/json", 404, "{}".getBytes(StandardCharsets.UTF_8));
        try {
            CatalogTransport.Result result = CatalogTransport.read(remote);
            // An upstream 404 is passed on with its own body.
            return response("application/json", result.status, result.body);
        } catch (IOException exception) {
            return response("application/json", 503,
                "{\"error\":\"catalog_unavailable\"}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
