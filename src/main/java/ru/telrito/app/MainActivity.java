/*
 * Hosts the app's web page in a full-screen WebView and connects it to native features. Page files
 * load from the asset loader's https origin, while API calls are answered through request
 * interception by NativePilot or NativeCatalog. The page starts a barcode scan through the
 * TelriToAndroid bridge, which leads to the camera permission request, then the ZXing scanner
 * activity, then onActivityResult. Each outcome ends in sendResult, which queues a JSON object;
 * deliverPendingResult hands it to window.onNativeScanResult once the page has loaded. File inputs
 * open the system image picker, and the back key asks the page first.
 */
package ru.telrito.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes that tell this activity's permission and picker results apart; scanner results
     * are recognized instead by IntentIntegrator.parseActivityResult.
     */
    private static final int CAMERA_REQUEST = 31;
    private static final int PHOTO_REQUEST = 32;
    private WebView web;
    /**
     * The file-chooser callback still waiting for an answer. Each path that drops it first calls
     * onReceiveValue, with null meaning no file was chosen.
     */
    private ValueCallback<Uri[]> photoCallback;
    /**
     * True from the start of a scan until its outcome is reported. It blocks a second startScan
     * and is kept across recreation through the saved state.
     */
    private boolean scanning;
    /**
     * Set only when index.html finishes loading and cleared in onDestroy; results wait in
     * pendingResult until it is true.
     */
    private boolean pageReady;
    /**
     * JSON text of the latest undelivered result. A newer result overwrites an older one, and the
     * text is saved across recreation so a scan that ends meanwhile still reaches the page.
     */
    private String pendingResult;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            scanning = state.getBoolean("scanning", false);
            pendingResult = state.getString("pendingResult");
        }

        getWindow().setStatusBarColor(Color.rgb(246, 248, 247));
        getWindow().setNavigationBarColor(Color.WHITE);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setDomStorageEnabled(false);
        // Exposes startScan to page scripts as window.TelriToAndroid.
        web.addJavascriptInterface(new ScannerBridge(), "TelriToAndroid");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
                // A chooser left open from before is answered with null so that page input is not
                // left waiting.
                if (photoCallback != null) photoCallback.onReceiveValue(null);
                photoCallback = callback;
                Intent photo = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                photo.addCategory(Intent.CATEGORY_OPENABLE);
                photo.setType("image/*");
                photo.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] {"image/jpeg", "image/png", "image/webp"});
                try {
                    startActivityForResult(photo, PHOTO_REQUEST);
                } catch (RuntimeException error) {
                    // If no app can handle the picker intent, the page is told at once that no
                    // file was chosen.
                    photoCallback.onReceiveValue(null);
                    photoCallback = null;
                }
                // Returning true tells WebView that this code now owns the callback and will
                // answer it.
                return true;
            }
        });
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/",
                new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // NativePilot is asked first, so its runtime-config.js is the one the page gets.
                // Price-pilot paths stop here, other /api/ paths go to NativeCatalog, and the rest
                // go to the asset loader.
                WebResourceResponse pilot = NativePilot.intercept(request);
                if (pilot != null) {
                    return pilot;
                }
                WebResourceResponse catalog = NativeCatalog.intercept(request);
                return catalog != null ? catalog : assets.shouldInterceptRequest(request.getUrl());
            }

            // External https links open in another app; nothing navigates inside the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Only main-frame https links to other hosts are handed to an outside app.
                // Returning true blocks every navigation inside the WebView, including links on
                // the app's own origin.
                if (request.isForMainFrame() && "https".equals(target.getScheme())
                    && !"appassets.androidplatform.net".equals(target.getHost()))
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (RuntimeException ignored) {}
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the app's own start page marks the page as ready, and any result queued
                // before then is delivered now.
                if ("https://appassets.androidplatform.net/assets/index.html".equals(url)) {
                    pageReady = true;
                    deliverPendingResult();
                }
            }
        });
        // Pads the WebView by the system window insets so the page is not drawn under the status
        // or navigation bar.
        web.setOnApplyWindowInsetsListener((panel, insets) -> {
            panel.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(web);
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
    }

    private void launchScanner() {
        try {
            new IntentIntegrator(this)
                .setDesiredBarcodeFormats(Arrays.asList(
                    "EAN_13", "EAN_8", "UPC_A", "CODE_128", "DATA_MATRIX"))
                .setPrompt("Наведите камеру на штрихкод или Data Matrix упаковки")
                .setBeepEnabled(false)
                .setBarcodeImageEnabled(false)
                .setOrientationLocked(false)
                .initiateScan();
        } catch (RuntimeException exception) {
            // A launch failure ends the scan so that a new startScan is accepted, and the page is
            // told of the error.
            scanning = false;
            sendResult("error", null, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int request, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != CAMERA_REQUEST) return;
        // An empty results array, which Android returns when the request is interrupted, counts as
        // a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            launchScanner();
        } else {
            scanning = false;
            sendResult("permission_denied", null, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PHOTO_REQUEST) {
            if (photoCallback != null) {
                // A cancelled picker, or one that returns no data, gives null, which WebView
                // treats as no file chosen.
                Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
                photoCallback.onReceiveValue(selected == null ? null : new Uri[] {selected});
                photoCallback = null;
            }
            return;
        }
        // parseActivityResult returns null for request codes that are not the scanner's, so those
        // results are ignored.
        IntentResult parsed = IntentIntegrator.parseActivityResult(request, result, data);
        if (parsed == null) return;
        scanning = false;
        // Null contents means the user left the scanner without a code.
        if (parsed.getContents() == null)
            sendResult("cancelled", null, null);
        else
            sendResult("success", parsed.getContents(), parsed.getFormatName());
    }

    /**
     * Builds, for example, {"status":"success","value":"4006381333931","format":"EAN_13"}; value
     * and format are left out when they are null.
     */
    private void sendResult(String status, String value, String format) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", status);
            if (value != null) result.put("value", value);
            if (format != null) result.put("format", format);
            pendingResult = result.toString();
            deliverPendingResult();
        } catch (JSONException error) {
            // Falls back to a fixed JSON text so the page still gets a status.
            pendingResult = "{\"status\":\"error\"}";
            deliverPendingResult();
        }
    }

    private void deliverPendingResult() {
        // Delivery waits until the page is ready and is skipped while the activity is closing. The
        // queued text stays set until a delivery goes through.
        if (!pageReady || pendingResult == null
            || isFinishing() || isDestroyed()) return;
        // The JSON text is placed into the call as an object literal, so the page receives an
        // object rather than a string.
        web.evaluateJavascript(
            "window.onNativeScanResult(" + pendingResult + ")", null);
        pendingResult = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("scanning", scanning);
        state.putString("pendingResult", pendingResult);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // The page's answer comes back as JSON text, so only the literal true keeps the activity
        // open. A page without handleBack evaluates to false, and the activity closes.
        web.evaluateJavascript(
            "window.handleBack ? window.handleBack() : false",
            value -> {
                if (!"true".equals(value) && !isFinishing() && !isDestroyed()) finish();
            });
    }

    @Override
    protected void onDestroy() {
        // Clearing pageReady first stops any later delivery into the WebView that is about to be
        // destroyed.
        pageReady = false;
        if (photoCallback != null) {
            photoCallback.onReceiveValue(null);
            photoCallback = null;
        }
        web.removeJavascriptInterface("TelriToAndroid");
        web.destroy();
        super.onDestroy();
    }

    /**
     * Bridge methods are called on a WebView background thread, so startScan moves its work onto
     * the UI thread before it touches activity state.
     */
    private final class ScannerBridge {
        @JavascriptInterface
        public void startScan() {
            runOnUiThread(() -> {
                // A call that arrives while a scan is running is dropped without any reply.
                if (scanning || isFinishing() || isDestroyed()) return;
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    sendResult("unavailable", null, null);
                    return;
                }
                // Set before the permission prompt so a second request while the prompt is showing
                // is ignored.
                scanning = true;
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST);
                else
                    launchScanner();
            });
        }
    }
}
