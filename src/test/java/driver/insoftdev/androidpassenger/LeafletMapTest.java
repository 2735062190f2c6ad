/*
 * Runs the map screen with the Leaflet web page, whose scripts do not run here, so the tests check
 * the JavaScript calls the app sends to the page. They cover online driver markers, the pickup
 * pin's popup, clearing on reset, and the driver-details callback. Page records every script, and
 * lastDrawing reads the most recent redraw from that record. The app's side of the page is reached
 * through the "app" JavaScript interface, whose methods are called directly to act as the page.
 */
package driver.insoftdev.androidpassenger;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.MapManager;
import driver.insoftdev.androidpassenger.managers.MapManagerLeaflet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeafletMapTest.Page.class)
public class LeafletMapTest {
    @ClassRule
    public static final TestServer server = new TestServer();

    /** The page's scripts do not run here: records every call sent to them. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * The record is static, so it is shared across tests and cleared before each one.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            // The call still goes to ShadowWebView, so that shadow's own handling is kept.
            super.evaluateJavascript(script, callback);
        }
    }

    @BeforeClass
    public static void showLeaflet() throws Exception {
        // Switches the shared server to the Leaflet map once for the whole class, before any menu
        // is opened.
        server.call("POST", "_settings", "{\"CSDisplayedMap\": \"leaflet\"}");
    }

    @Before
    public void clearCalls() {
        Page.calls.clear();
    }

    /** The calls to function in the page's last full redraw, e.g. addDriverMarker(51.501,-0.123,4,"1"); */
    static List<String> lastDrawing(String function) {
        // A redraw starts with "removeMarkers();", so the slice runs from its last occurrence to
        // the end. If there is none, lastIndexOf gives -1 and the slice starts at 0.
        List<String> drawing = Page.calls.subList(Math.max(0, Page.calls.lastIndexOf("removeMarkers();")), Page.calls.size());
        return drawing.stream().filter(s -> s.startsWith(function + "(")).collect(Collectors.toList());
    }

    static WebView openMap() throws Exception {
        return TestServer.find(server.openMenu("anna@example.com", "secret1").getWindow().getDecorView(), WebView.class, false);
    }

    @Test
    public void onlineDriversAreSentToThePage() throws Exception {
        WebView page = openMap();
        assertEquals("file:///android_asset/leaflet-mobile.html", shadowOf(page).getLastLoadedUrl());
        TestServer.idleUntil(() -> lastDrawing("addDriverMarker").size() == 3);
        List<String> drivers = lastDrawing("addDriverMarker");
        assertEquals("addDriverMarker(51.501,-0.123,4,\"1\");", drivers.get(0));
        assertEquals(List.of("4,\"1\");", "4,\"2\");", "5,\"3\");"),   // type 5: driver 3 is busy
                drivers.stream().map(s -> s.substring(s.indexOf(',', s.indexOf(',') + 1) + 1)).collect(Collectors.toList()));

        MapManager.getInstance().resetToDefaults();
        // A reset sends exactly these three clearing calls, as the last three scripts.
        assertEquals(List.of("removeMarkers();", "removePolygons();", "removePolylines();"), Page.calls.subList(Page.calls.size() - 3, Page.calls.size()));
    }

    @Test
    public void nearestDriverMinutesShowInThePickupPopup() throws Exception {
        MapManagerLeaflet app = (MapManagerLeaflet) shadowOf(openMap()).getJavascriptInterface("app");
        app.mapPinDragged("51.5010", "-0.1665", 1, 0);   // the page's pickup pin dropped 2.8 km west of driver 3
        TestServer.idleUntil(() -> BookingManager.getInstance().getPickupLocation() != null);
        GoogleMapTest.moveDriver2(server);
        // The popup text on the pickup marker carries the nearest driver's minutes, here 6.
        TestServer.idleUntil(() -> lastDrawing("addMarker").contains("addMarker(51.501,-0.1665,1,0,\"Pickup can be done in 6 Minutes\");"));

        MapManager.getInstance().resetToDefaults();   // the map's defaults: the next redraw has drivers but no route pin
        // Clearing the record makes the next check see only the redraw caused by driver 3's move.
        Page.calls.clear();
        server.call("POST", "_drivers/3", "{\"lat\": \"51.5035\"}");
        TestServer.idleUntil(() -> !lastDrawing("addDriverMarker").isEmpty());
        assertTrue(lastDrawing("addMarker").isEmpty());
    }

    @Test
    public void driverDetailsAnswerThePageCallback() throws Exception {
        MapManagerLeaflet app = (MapManagerLeaflet) shadowOf(openMap()).getJavascriptInterface("app");
        TestServer.idleUntil(() -> lastDrawing("addDriverMarker").size() == 3);
        app.getDriverDetails("1", "showDriverDetails");
        TestServer.idleUntil(() -> Page.calls.get(Page.calls.size() - 1).startsWith("showDriverDetails("));
        String call = Page.calls.get(Page.calls.size() - 1);
        // "showDriverDetails(" is 18 characters and the closing ");" is 2, so the substring is the
        // single argument. Wrapping it in brackets lets JSONArray parse it as a string, whose
        // content is then parsed as the driver object.
        JSONObject driver = new JSONObject(new org.json.JSONArray("[" + call.substring(18, call.length() - 2) + "]").getString(0));
        assertEquals("Dave", driver.getString("first_name"));
        assertEquals("Prius", driver.getJSONObject("activeCar").getString("model"));
        assertEquals(2, driver.getJSONArray("ratings").length());
        // The picture URL is built from the server URL, the company and the document path.
        assertEquals(server.url() + TestServer.COMPANY + "/documents/driver_1.png", driver.getString("complete_picture_url"));
    }
}
