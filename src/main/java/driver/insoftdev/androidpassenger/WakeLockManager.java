package driver.insoftdev.androidpassenger;

import android.content.Context;
import android.os.PowerManager;

import driver.insoftdev.androidpassenger.managers.AppSettings;

/**
 * Holds the app's partial wake lock. It is created at startup and not acquired here.
 */
public class WakeLockManager {
    private static final WakeLockManager INSTANCE = new WakeLockManager();
    private PowerManager.WakeLock wakeLock;

    public static WakeLockManager getInstance() {
        return INSTANCE;
    }

    public void initComponents() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) AppSettings.getDefaultContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "passenger:wakeLock");
        }
    }
}
