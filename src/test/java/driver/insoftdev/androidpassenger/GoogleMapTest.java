/*
 * Runs the Google map screen against the shared test server. It checks that driver markers follow
 * the drivers the server reports and their moves over the socket, that the map unregisters from
 * EventBus when its screen is destroyed, and that an unreachable server yields a driver-list
 * error. It also covers the long-press pin picker, pin dragging, and the device-location flow
 * after the permission grant. moveDriver2 and nearbyDriver are static so LeafletMapTest can reuse
 * them on the other map.
 */
package driver.insoftdev.androidpassenger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import de.greenrobot.event.EventBus;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingDataHolder;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.MapManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapTest {
    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * Scans the account's nearby drivers linearly and returns null when none has the id, which the
     * tests use to tell that a driver has gone offline.
     */
    static DriverToCar nearbyDriver(String id) {
        for (DriverToCar driver : AccountManager.getInstance().nearbyDrivers)
            if (id.equals(driver.id_driver_to_car)) return driver;
        return null;
    }

    /** Moves driver 2 until the move arrives over the socket, which connects in the background; returns the latitude. */
    static String moveDriver2(TestServer server) throws Exception {
        // Tries latitudes "51.4910" through "51.4959", posting a fresh value each time so that a
        // move sent before the socket connected is replaced by a later one. Each value is checked
        // up to 30 times, 10 ms apart.
        for (int i = 10; i < 60; i++) {
            String lat = "51.49" + i;
            server.call("POST", "_drivers/2", "{\"lat\": \"" + lat + "\"}");
            for (int k = 0; k < 30; k++) {
                // The driver's lat is compared as a string, so the reported value must be the
                // posted text exactly.
                if (lat.equals(nearbyDriver("2").lat)) return lat;
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        throw new AssertionError("no monitoring_list event arrived");
    }

    static long markers(GoogleMap map, double lat) {
        // Counts the markers at exactly this latitude, relying on markers carrying the reported
        // coordinates unchanged.
        return map.getMarkers().stream().filter(m -> m.getPosition().latitude == lat).count();
    }

    @Test
    public void driversShowAndFollowTheSocket() throws Exception {
        MenuActivity menu = server.openMenu("anna@example.com", "secret1");
        GoogleMap map = TestServer.find(menu.getWindow().getDecorView(), MapView.class, false).getMap();
        TestServer.idleUntil(() -> map.getMarkers().size() == 3);   // seed: drivers 1-3 online, 4 offline

        String lat = moveDriver2(server);
        TestServer.idleUntil(() -> markers(map, Double.parseDouble(lat)) == 1);

        server.call("POST", "_drivers/1", "{\"online\": \"0\"}");
        TestServer.idleUntil(() -> nearbyDriver("1") == null);
        assertEquals(2, map.getMarkers().size());
        // 51.5010 is driver 1's latitude, so its marker must be gone along with the driver.
        assertEquals(0, markers(map, 51.5010));

        MapManager manager = MapManager.getInstance();   // the map stops listening with its screen
        menu.onDestroy();
        assertFalse(EventBus.getDefault().isRegistered(manager));
    }

    @Test
    public void unreachableDriverListReportsItsError() throws Exception {
        server.openMenu("anna@example.com", "secret1");
        // Clearing the cached list and pointing the server URL at port 1 forces a fresh request
        // that cannot succeed.
        AccountManager.getInstance().nearbyDrivers = null;
        DefaultsManager.writeStringToFile("http://localhost:1/", "CSServerURL");   // no server answers there
        // A one-element array lets the callback lambda store its result.
        String[] error = {null};
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock((e, drivers) -> error[0] = e);
        TestServer.idleUntil(() -> error[0] != null);
        // Any error other than NoErr passes, since the exact error depends on how the connection
        // fails.
        assertNotEquals(SQError.NoErr, error[0]);
    }

    /**
     * An EventBus subscriber that keeps the last BookingDataHolder posted, found through the
     * onEvent method name.
     */
    public static class BookingData {
        public BookingDataHolder last;

        public void onEvent(BookingDataHolder event) {
            last = event;
        }
    }

    @Test
    public void longPressAddsTheChosenPinThatCanBeDragged() throws Exception {
        GoogleMap map = TestServer.find(server.openMenu("anna@example.com", "secret1").getWindow().getDecorView(), MapView.class, false).getMap();
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.51, -0.12));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The fixed item order, Pickup, Dropoff, Via, is what the index choices in these tests
        // rely on.
        assertEquals(Arrays.asList("Pickup", "Dropoff", "Via"), Arrays.asList(shadowOf(picker).getItems()).stream().map(Object::toString).toList());
        shadowOf(picker).clickOnItem(0);
        TestServer.idleUntil(() -> map.getMarkers().stream().anyMatch(m -> m.getTitle().equals("Pickup")));
        Marker pickup = map.getMarkers().stream().filter(m -> m.getTitle().equals("Pickup")).findFirst().get();
        assertTrue(pickup.isDraggable());

        BookingData data = new BookingData();
        EventBus.getDefault().register(data);
        // The position is set before the drag-end callback, which gets the marker and so the new
        // position.
        pickup.setPosition(new LatLng(51.52, -0.11));
        map.getOnMarkerDragListener().onMarkerDragEnd(pickup);
        TestServer.idleUntil(() -> data.last != null);
        // Unregistering right away keeps later events from reaching this local subscriber.
        EventBus.getDefault().unregister(data);
        RouteCheckpoint moved = (RouteCheckpoint) data.last.data;
        assertEquals(1, data.last.dataSource);
        assertEquals(0, data.last.dataType);
        assertEquals("51.52, -0.11", moved.address);   // no geocoder address here: the coordinates
        assertEquals("Pickup", moved.type);

        MapManager.getInstance().resetToDefaults();   // a lone pin added after a reset is framed alone
        assertTrue(map.getMarkers().isEmpty());
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.53, -0.1));
        // Item 2 is Via, so the lone pin after the reset is a via point.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestServer.idleUntil(() -> map.getMarkers().size() == 1);
        // The camera is centred on the lone pin's latitude, 51.53.
        assertEquals(51.53, map.getLastCameraUpdate().target.latitude, 0);
    }

    @Test
    public void locationAsksPermissionThenFollowsTheDevice() throws Exception {
        MenuActivity menu = server.openMenu("anna@example.com", "secret1");
        assertEquals(12, shadowOf(menu).getLastRequestedPermission().requestCode);
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted on the application first, so that checks made while the result
        // is handled already see it.
        menu.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        String[] address = new String[1];
        NotificationCenter.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                address[0] = intent.getStringExtra("message");
            }
        }, NotificationCenter.CSGPSManagerNewAddress);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestServer.idleUntil(() -> address[0] != null);
        // The new-address broadcast carries the coordinates formatted as "lat, lng".
        assertEquals("51.5, -0.12", address[0]);
        assertEquals(-0.12, GPSManager.lastKnownDeviceLocation.getLongitude(), 0);
    }
}
