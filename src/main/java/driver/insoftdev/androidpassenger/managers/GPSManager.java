package driver.insoftdev.androidpassenger.managers;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import driver.insoftdev.androidpassenger.interfaces.StringBlock;

/**
 * Device location (null until the first fix) and reverse geocoding.
 */
public class GPSManager {
    public static Location lastKnownDeviceLocation;

    /** Looks up the address off the main thread and answers on it; the coordinates as text when no address is found. */
    public static void getAddress(final LatLng coordinate, final StringBlock completionBlock) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = coordinate.latitude + ", " + coordinate.longitude;
                try {
                    List<Address> addresses = new Geocoder(AppSettings.getDefaultContext()).getFromLocation(coordinate.latitude, coordinate.longitude, 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                        text = addresses.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                }
                final String address = text;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completionBlock.onComplete(address);
                    }
                });
            }
        }).start();
    }
}
