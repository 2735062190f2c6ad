package driver.insoftdev.androidpassenger.managers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import driver.insoftdev.androidpassenger.interfaces.StringBlock;

/**
 * Device location (null until the first fix) and reverse geocoding.
 */
public class GPSManager {
    public static Location lastKnownDeviceLocation;

    public static void getAddress(LatLng coordinate, StringBlock completionBlock) {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }
}
