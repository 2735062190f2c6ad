package driver.insoftdev.androidpassenger.managers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Background service bound by the main screen: device location client and the socket.io
 * connection for live driver updates.
 */
public class ApplicationService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ApplicationService getService() {
            return ApplicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startLocationClient() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void stopLocationClient() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void startSocketIO() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }

    public void stopSocketIO() {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
    }
}
