/*
 * Checks how MainActivity answers the page's api/v1 requests, with a LocalServer standing in for
 * the catalog those requests are forwarded to. Each test sets the server's answer and pushes a
 * request through WebEngine.fetch, as the WebView engine would. It then compares the status, type
 * and body. The server's request counter and last raw query show whether the request was
 * forwarded, and in what form.
 */
package ru.telrito.app;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Requests to this host never reach the network here; the activity's request interception
     * answers them.
     */
    static final String API = "https://appassets.androidplatform.net/api/v1/";
    private LocalServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = new LocalServer(0);
        // Set before the activity is built and cleared in stop, so each test's activity gets that
        // test's server port and no later test inherits it.
        System.setProperty("catalog.url", server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty("catalog.url");
    }

    /**
     * The URL is the failure message, so a failing case inside a loop names itself. The type must
     * be exactly application/json: in the search test the server sends a charset parameter, and
     * the answer must drop it.
     */
    private void assertAnswer(int status, String body, String url) throws Exception {
        WebResourceResponse response = WebEngine.fetch(activity, "GET", url);
        assertEquals(url, status, response.getStatusCode());
        assertEquals(url, "application/json", response.getMimeType());
        assertEquals(url, body, WebEngine.body(response));
    }

    @Test
    public void searchReachesTheCatalogWithTheQueryRebuilt() throws Exception {
        server.answer(200, "application/json; charset=utf-8", "{\"items\":[{\"id\":\"1\"}]}");
        assertAnswer(200, "{\"items\":[{\"id\":\"1\"}]}", API + "products?q=%D0%B0%D1%81%20c%26d");
        // The query is rebuilt rather than copied. The %20 comes back as +, while %26 stays
        // encoded, so the encoded ampersand does not split the catalog's parameters.
        assertEquals("q=%D0%B0%D1%81+c%26d", server.lastQuery);
    }

    @Test
    public void refusedRequestsGet404WithoutReachingTheCatalog() throws Exception {
        assertEquals(404, WebEngine.fetch(activity, "POST", API + "status").getStatusCode());
        // Each of these must be refused locally with 404 and an empty JSON object. Together with
        // the POST above, a request count of zero proves none was forwarded. The barcode cases
        // bracket the accepted form: eight digits pass in catalog404PassesThroughWithItsBody,
        // while four digits, nine digits or a trailing letter do not.
        for (String query : Arrays.asList("unknown", "status?x=1", "offers?productId=5",
            "products?q=a&q=b", "products?q=a&", "products?q=%20", "products?q=a%0Ab",
            "barcode?code=1234", "barcode?code=123456789", "barcode?code=46001234567890a",
            "products?q=" + "a".repeat(2050)))
            assertAnswer(404, "{}", API + query);
        assertEquals(0, server.requests);
    }

    @Test
    public void catalog404PassesThroughWithItsBody() throws Exception {
        // A catalog 404 keeps its status and body, unlike a 500, which failingCatalogGives503
        // turns into 503.
        server.answer(404, "application/json", "{\"error\":\"not_found\"}");
        assertAnswer(404, "{\"error\":\"not_found\"}", API + "barcode?code=46001234");
    }

    @Test
    public void failingCatalogGives503() throws Exception {
        String unavailable = "{\"error\":\"catalog_unavailable\"}";
        server.answer(500, "application/json", "{}");
        assertAnswer(503, unavailable, API + "status");
        server.answer(200, "text/html", "{}");
        assertAnswer(503, unavailable, API + "status");
        // A 1048578-byte body is still valid JSON, but it must also give the same 503.
        server.answer(200, "application/json", "[" + " ".repeat(1024 * 1024) + "]");
        assertAnswer(503, unavailable, API + "status");
        // With the server stopped the connection fails, and the same 503 body is expected.
        server.close();
        assertAnswer(503, unavailable, API + "status");
    }
}
