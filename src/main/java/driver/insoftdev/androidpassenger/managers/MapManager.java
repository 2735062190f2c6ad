package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

/**
 * Base of the Google and Leaflet map managers; getInstance() is the map of the main screen, or,
 * before initMapManager, a map that shows nothing.
 */
public abstract class MapManager {
    private static MapManager instance = new MapManager() {
        @Override
        public void setAutoZoom(boolean zoom) {
        }
    };

    public static MapManager getInstance() {
        return instance;
    }

    /** Builds the displayed map ("google" or "leaflet") inside mainView; it becomes getInstance(). */
    public void initMapManager(String displayedMap, Bundle savedInstanceState, Context context, RelativeLayout mainView) {
        if ("leaflet".equals(displayedMap)) {
            instance = new MapManagerLeaflet(context, mainView);
        } else {
            MapView mapView = new MapView(context);
            mainView.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            instance = new MapManagerGoogle(mapView, context);
        }
    }

    public void resetToDefaults() {
    }

    /** Releases the map's event and notification listeners (at logout, and when its screen is destroyed). */
    public void cleanUp() {
    }

    public abstract void setAutoZoom(boolean zoom);

    /** A pickup, dropoff or via pin was dragged to position: the booking gets it with its address, as data from the map (source 1). */
    protected void onRoutePinDragged(final LatLng position, final String type, final int index) {
        GPSManager.getAddress(position, new StringBlock() {
            @Override
            public void onComplete(String address) {
                RouteCheckpoint checkpoint = new RouteCheckpoint();
                checkpoint.lat = "" + position.latitude;
                checkpoint.lng = "" + position.longitude;
                checkpoint.address = address;
                checkpoint.type = type;
                checkpoint.index = index;
                EventBusManager.postNewBookingData(checkpoint, checkpoint.getEventDataType(), 1);
            }
        });
    }
}
