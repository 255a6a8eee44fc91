/*
 * Finds the activity's WebView and calls the clients Robolectric recorded on it, using hand-built
 * requests. This lets tests reach the activity's interception and navigation code without a real
 * page.
 */
package ru.telrito.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Plays the WebView engine's part: the calls it makes into MainActivity's clients. */
final class WebEngine {
    private WebEngine() {}

    static WebView web(Activity activity) {
        // Expects the WebView to be the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Every request reports a user gesture, no redirect and no headers; only the method, URL and
     * frame flag vary.
     */
    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceResponse fetch(Activity activity, String method, String url) {
        WebView web = web(activity);
        // Sent as a sub-frame request. A null result means the activity left the URL to the
        // engine, and body would then throw.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(method, url, false));
    }

    static String body(WebResourceResponse response) throws IOException {
        // Reads the whole stream and closes it, decoding as UTF-8 whatever charset the response
        // names.
        try (InputStream data = response.getData()) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
