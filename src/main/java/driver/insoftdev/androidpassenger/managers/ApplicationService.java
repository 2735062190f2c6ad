/*
 * Runs the app's device location tracking and its socket.io link to the server while it is bound.
 * A client binds, gets the instance through LocalBinder, and calls startLocationClient or
 * startSocketIO. Each start method first calls its stop method, so repeated starts replace the old
 * listener or socket instead of adding another. Location fixes are written to
 * GPSManager.lastKnownDeviceLocation and, once reverse-geocoded, posted as addresses through
 * NotificationCenter. monitoring_list events go to AccountManager on the main thread, and
 * onDestroy stops both.
 */
package driver.insoftdev.androidpassenger.managers;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Background service bound by the main screen: device location client and the socket.io
 * connection for live driver updates.
 */
public class ApplicationService extends Service {
    /**
     * Returned by every onBind; its getService hands out this same instance, so clients call the
     * service's methods directly in-process.
     */
    private final IBinder binder = new LocalBinder();
    private LocationListener locationListener;
    private Socket socket;

    public class LocalBinder extends Binder {
        public ApplicationService getService() {
            return ApplicationService.this;
        }
    }

    @Override
    public void onDestroy() {
        // Both clients are torn down before super.onDestroy, so no location listener or socket
        // outlives the service.
        stopLocationClient();
        stopSocketIO();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //region Location

    /** Without the location permission it asks for it (request 12); MenuActivity starts the client again when granted. */
    public void startLocationClient() {
        // Drops any earlier listener first, so calling this twice leaves exactly one listener
        // registered.
        stopLocationClient();
        // Checks this app's own process and uid; without fine location it returns before any
        // listener is created, leaving the client off.
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions exists only from API 23 and needs a current activity; otherwise
            // nothing is requested here.
            if (Build.VERSION.SDK_INT >= 23 && AppSettings.getDefaultActivity() != null)
                AppSettings.getDefaultActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stored before the address lookup, so the new fix is visible even if geocoding is
                // slow or yields nothing.
                GPSManager.lastKnownDeviceLocation = location;
                GPSManager.getAddress(new LatLng(location.getLatitude(), location.getLongitude()), new StringBlock() {
                    @Override
                    public void onComplete(String address) {
                        NotificationCenter.postNotification(NotificationCenter.CSGPSManagerNewAddress, address);
                    }
                });
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both providers feed the same listener, so whichever reports last sets
        // lastKnownDeviceLocation.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                // Seeds from the cached fix only when none is known yet. GPS is tried first, and
                // if its cache is null the network provider gets a turn.
                if (GPSManager.lastKnownDeviceLocation == null)
                    GPSManager.lastKnownDeviceLocation = manager.getLastKnownLocation(provider);
                // Updates arrive at most every 10000 ms and only after 20 m of movement.
                manager.requestLocationUpdates(provider, 10000, 20, locationListener);
            }
        }
    }

    public void stopLocationClient() {
        // A null listener means nothing is registered, so repeated stops do nothing.
        if (locationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    //endregion

    //region Socket.io

    /** Connects to the server's socket.io (same host and port, default path) and hands each monitoring_list event to AccountManager on the main thread. */
    public void startSocketIO() {
        stopSocketIO();
        try {
            // A malformed server URL throws here; socket stays null and no connection is
            // attempted.
            socket = IO.socket(AppSettings.serverURL());
        } catch (Exception e) {
            return;
        }
        socket.on("monitoring_list", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    // socket.io invokes listeners on its own thread, so the update is posted to
                    // the main looper before AccountManager sees it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager.getInstance().monitoringListUpdated((JSONObject) args[0]);
                        }
                    });
                }
            }
        });
        socket.connect();
    }

    public void stopSocketIO() {
        if (socket != null) {
            // All listeners are removed before disconnecting, so no event is handled after stop.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    //endregion
}
