package driver.insoftdev.androidpassenger.managers;

import android.webkit.WebView;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.SimpleCoord;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Java to JavaScript bridge over the Leaflet map page (assets/leaflet-mobile.html): each method
 * calls the page function of the same name.
 */
public class LeafletWrapper {
    private WebView webView;

    public LeafletWrapper(WebView webView) {
        this.webView = webView;
    }

    public void zoomToPosition(double lat, double lng) {
        run("zoomToPosition", lat, lng);
    }

    public void removeMarkers() {
        run("removeMarkers");
    }

    public void removePolygons() {
        run("removePolygons");
    }

    public void removePolylines() {
        run("removePolylines");
    }

    /** The points go as JSON text: [{"lat": "..", "lng": ".."}, ...]. */
    public void addPolylines(ArrayList<SimpleCoord> points, String color) {
        run("addPolylines", new Gson().toJson(points), color);
    }

    public void addMarker(double lat, double lng, int type, int index, String popupMessage) {
        run("addMarker", lat, lng, type, index, popupMessage);
    }

    public void addDriverMarker(double lat, double lng, int type, String id_driver_to_car) {
        run("addDriverMarker", lat, lng, type, id_driver_to_car);
    }

    /** argument is JSON text; the page function gets it as a string. */
    public void callJavaScriptFunction(String functionName, String argument) {
        run(functionName, argument);
    }

    // functionName(arguments as JavaScript literals), e.g. addMarker(51.5, -0.12, 1, 0, "Pickup")
    private void run(String functionName, Object... arguments) {
        String list = new JSONArray(Arrays.asList(arguments)).toString();
        webView.evaluateJavascript(functionName + "(" + list.substring(1, list.length() - 1) + ");", null);
    }
}
