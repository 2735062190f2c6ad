package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

/**
 * Base of the Google and Leaflet map managers; getInstance() is the map of the main screen.
 */
public abstract class MapManager {
    private static MapManager instance;

    public static MapManager getInstance() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
        if (instance == null) {
            instance = new MapManager() {
                @Override
                public void setAutoZoom(boolean zoom) {
                }
            };
        }
        return instance;
    }

    /** Builds the displayed map ("google" or "leaflet") inside mainView. */
    public void initMapManager(String displayedMap, Bundle savedInstanceState, Context context, RelativeLayout mainView) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void resetToDefaults() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public abstract void setAutoZoom(boolean zoom);

    /** A pickup, dropoff or via pin was dragged to position. */
    protected void onRoutePinDragged(LatLng position, String type, int index) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }
}
