package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.webkit's WebViewAssetLoader, which no registry here serves: the members
 * MainActivity calls. URLs of https://appassets.androidplatform.net under a registered path go to
 * that path's handler with the rest of the path; any other URL gets null.
 */
public final class WebViewAssetLoader {
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    /** Opens the path from the app's assets; a missing file answers with no data, as a 404. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                String mime = URLConnection.guessContentTypeFromName(path);
                return new WebResourceResponse(mime == null ? "text/plain" : mime, null, 200, "OK",
                    null, context.getAssets().open(path));
            } catch (IOException missing) {
                return new WebResourceResponse(null, null, null);
            }
        }
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        /**
         * No check on the path here; androidx throws IllegalArgumentException unless it starts and
         * ends with a slash.
         */
        public Builder addPathHandler(String path, PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme())
            || !"appassets.androidplatform.net".equals(url.getAuthority()) || path == null) return null;
        for (Map.Entry<String, PathHandler> handler : handlers.entrySet())
            if (path.startsWith(handler.getKey()))
                return handler.getValue().handle(path.substring(handler.getKey().length()));
        return null;
    }
}
