/*
 * Drives MainActivity under Robolectric, where no page script runs, so the tests play both sides.
 * They act as the engine through WebEngine and the shadow's clients, and as the page through the
 * TelriToAndroid bridge. They then read what the activity started or evaluated. The cases cover
 * the launch page, barcode scans and their failure results, the photo chooser, outside links and
 * the back key.
 */
package ru.telrito.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * Calling setup carries the activity through create, start and resume.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Pages never load under Robolectric, so a page counts as finished only when the test calls
     * the client's onPageFinished.
     */
    private static void pageFinished(Activity activity, String url) {
        WebView web = WebEngine.web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /**
     * Granting only adds the permission; passing false leaves any earlier grant in place.
     */
    private static void camera(Activity activity, boolean present, boolean granted) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // Called as page scripts call window.TelriToAndroid.startScan().
    private static void startScan(Activity activity) throws Exception {
        Object bridge = shadowOf(WebEngine.web(activity)).getJavascriptInterface("TelriToAndroid");
        // Looked up by method name, just as page scripts reach it by name rather than by Java
        // type.
        bridge.getClass().getMethod("startScan").invoke(bridge);
    }

    /**
     * Null while nothing has been evaluated, which resultWaitsForTheStartPageAcrossRecreation
     * relies on.
     */
    private static String lastScript(Activity activity) {
        return shadowOf(WebEngine.web(activity)).getLastEvaluatedJavascript();
    }

    private static String result(String json) {
        return "window.onNativeScanResult(" + json + ")";
    }

    @Test
    public void launcherStartsTheBundledPage() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.telrito.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(INDEX, shadowOf(WebEngine.web(activity)).getLastLoadedUrl());
        WebResourceResponse page = WebEngine.fetch(activity, "GET", INDEX);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The bundled page must define the function the activity calls with scan results.
        assertTrue(WebEngine.body(page).contains("window.onNativeScanResult"));
    }

    @Test
    public void scannedBarcodeReachesThePage() throws Exception {
        MainActivity activity = launch();
        camera(activity, true, true);
        pageFinished(activity, INDEX);
        startScan(activity);
        // The second call arrives while the first scan is running, so only one scanner start may
        // be queued.
        startScan(activity);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertNull("a scan in progress ignores another", shadowOf(activity).getNextStartedActivityForResult());

        // The scanner's text and format extras become the value and format fields of a success
        // result.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
            .putExtra(Intents.Scan.RESULT, "4600123456789").putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13"));
        assertEquals(result("{\"status\":\"success\",\"value\":\"4600123456789\",\"format\":\"EAN_13\"}"),
            lastScript(activity));
    }

    @Test
    public void scanWithoutCameraPermissionOrResultTellsThePageWhy() throws Exception {
        MainActivity activity = launch();
        pageFinished(activity, INDEX);
        camera(activity, false, false);
        startScan(activity);
        assertEquals(result("{\"status\":\"unavailable\"}"), lastScript(activity));

        camera(activity, true, false);
        startScan(activity);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(result("{\"status\":\"permission_denied\"}"), lastScript(activity));

        camera(activity, true, true);
        startScan(activity);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(result("{\"status\":\"cancelled\"}"), lastScript(activity));
    }

    @Test
    public void resultWaitsForTheStartPageAcrossRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        camera(controller.get(), true, true);
        startScan(controller.get());
        Intent scan = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(scan, Activity.RESULT_CANCELED, null);
        pageFinished(controller.get(), "https://appassets.androidplatform.net/assets/other.html");
        assertNull(lastScript(controller.get()));

        // After recreate, controller.get returns the new activity with its own WebView, so the
        // script checked next was evaluated after recreation.
        controller.recreate();
        pageFinished(controller.get(), INDEX);
        assertEquals(result("{\"status\":\"cancelled\"}"), lastScript(controller.get()));
    }

    @Test
    public void pickedPhotoReachesThePage() {
        MainActivity activity = launch();
        WebView web = WebEngine.web(activity);
        List<Uri[]> answers = new ArrayList<>();
        // Returning true tells the engine the app will answer the callback. The null options show
        // the activity needs no chooser parameters.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The chosen Uri arrives as a one-element array.
        assertArrayEquals(new Uri[] {photo}, answers.get(0));
    }

    @Test
    public void replacedOrCancelledChooserIsAnsweredWithNull() {
        MainActivity activity = launch();
        WebView web = WebEngine.web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        chrome.onShowFileChooser(web, answers::add, null);
        // Opening a second chooser first answers the pending callback with null before taking the
        // new one.
        chrome.onShowFileChooser(web, answers::add, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the picker answers the open callback with null as well.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void onlyMainFrameHttpsLinksToOtherHostsOpenAnotherApp() {
        MainActivity activity = launch();
        WebView web = WebEngine.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A main-frame https link to another host opens in another app through ACTION_VIEW with
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, WebEngine.request("GET", "https://example.org/a", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a"), view.getData());

        // These three calls also return true, so the WebView loads none of them, yet none starts
        // an activity: the start page, plain http, and a link outside the main frame.
        assertTrue(client.shouldOverrideUrlLoading(web, WebEngine.request("GET", INDEX, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, WebEngine.request("GET", "http://example.org/a", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, WebEngine.request("GET", "https://example.org/a", false)));
        // The ACTION_VIEW intent was already taken, so null here means the three later calls
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backFinishesUnlessThePageHandlesIt() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // The page gets the first say, and the script yields false when the page defines no
        // handleBack.
        assertEquals("window.handleBack ? window.handleBack() : false", lastScript(activity));
        // The callback receives the JSON-encoded result: true keeps the activity, and false makes
        // it finish.
        shadowOf(WebEngine.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(WebEngine.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
