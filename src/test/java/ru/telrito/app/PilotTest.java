/*
 * Checks the price-pilot route, which the activity forwards to a server on local port 8770, played
 * here by a LocalServer bound to that port. A GET with an accepted id reaches the server. The
 * other request shapes tested get 404 with an empty object. Each server failure tested becomes 503
 * with a fixed unavailable body.
 */
package ru.telrito.app;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PilotTest {
    static final String PILOT = "https://appassets.androidplatform.net/api/v1/price-pilot";
    static final String UNAVAILABLE = "{\"status\":\"unavailable\",\"errorCode\":\"local_server_unavailable\"}";
    private LocalServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The port is fixed, unlike in CatalogTest, because no address is set for this route;
        // setup fails if 8770 is already in use.
        server = new LocalServer(8770);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.close();
    }

    private void assertAnswer(String method, String url, int status, String body) throws Exception {
        WebResourceResponse response = WebEngine.fetch(activity, method, url);
        assertEquals(url, status, response.getStatusCode());
        assertEquals(url, body, WebEngine.body(response));
    }

    @Test
    public void pilotPricesComeFromTheLocalServer() throws Exception {
        String prices = "{\"status\":\"ok\",\"id\":\"velfarm20\",\"items\":[]}";
        server.answer(200, "application/json", prices);
        assertAnswer("GET", PILOT + "?id=velfarm20", 200, prices);
        assertEquals("id=velfarm20", server.lastQuery);
        // The runtime config script must report catalog, pilot and read-only all switched on.
        assertAnswer("GET", "https://appassets.androidplatform.net/assets/runtime-config.js", 200,
            "window.MedRuntime={catalog:true,pilot:true,readOnly:true};");
    }

    @Test
    public void otherPilotRequestsGet404() throws Exception {
        // The id velfarm40 is refused, while velfarm20 and velfarm30 go through in the other
        // tests, so ids are checked before forwarding.
        assertAnswer("GET", PILOT + "?id=velfarm40", 404, "{}");
        assertAnswer("GET", PILOT + "?id=velfarm20&x=1", 404, "{}");
        assertAnswer("POST", PILOT + "?id=velfarm20", 404, "{}");
        assertAnswer("GET", PILOT + "-all?id=velfarm20", 404, "{}");
        assertEquals(0, server.requests);
    }

    @Test
    public void failingPilotServerGives503() throws Exception {
        // Unlike the catalog route, a 404 from this server is not passed through; it turns into
        // 503.
        server.answer(404, "application/json", "{}");
        assertAnswer("GET", PILOT + "?id=velfarm30", 503, UNAVAILABLE);
        server.answer(200, "text/plain", "{}");
        assertAnswer("GET", PILOT + "?id=velfarm30", 503, UNAVAILABLE);
        // A 65538-byte body, just over 64 KiB, must give 503 too.
        server.answer(200, "application/json", "[" + " ".repeat(64 * 1024) + "]");
        assertAnswer("GET", PILOT + "?id=velfarm30", 503, UNAVAILABLE);
        server.close();
        assertAnswer("GET", PILOT + "?id=velfarm30", 503, UNAVAILABLE);
    }
}
