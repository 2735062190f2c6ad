package driver.insoftdev.androidpassenger.managers;

import android.webkit.WebView;

import driver.insoftdev.androidpassenger.model.SimpleCoord;

import java.util.ArrayList;

/**
 * Java to JavaScript bridge over the Leaflet map page.
 */
public class LeafletWrapper {
    private WebView webView;

    public LeafletWrapper(WebView webView) {
        this.webView = webView;
    }

    public void zoomToPosition(double lat, double lng) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void removeMarkers() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void removePolygons() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void removePolylines() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void addPolylines(ArrayList<SimpleCoord> points, String color) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void addMarker(double lat, double lng, int type, int index, String popupMessage) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void addDriverMarker(double lat, double lng, int type, String id_driver_to_car) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void callJavaScriptFunction(String functionName, String argument) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }
}
