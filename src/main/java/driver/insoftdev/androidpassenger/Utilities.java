package driver.insoftdev.androidpassenger;

import android.view.View;

import driver.insoftdev.androidpassenger.managers.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers: view ids, dp sizes, price and date text, email check, driver-ETA minutes and
 * the foreground/background hooks.
 */
public class Utilities {
    /** Assumed driving speed for the ETA, in metres per minute (30 km/h). */
    private static final double METRES_PER_MINUTE = 30000.0 / 60.0;

    public static int getNextViewID() {
        return View.generateViewId();
    }

    /** Converts a size in dp to pixels for the current screen, e.g. 10 dp at density 2 gives 20. */
    public static int getDPFromPixels(int pixels) {
        return Math.round(pixels * AppSettings.getDefaultContext().getResources().getDisplayMetrics().density);
    }

    public static void applicationWillEnterForeground() {
        AppSettings.appInBackground = false;
    }

    public static void applicationDidEnterBackground() {
        AppSettings.appInBackground = true;
    }

    /** Two decimals with a dot, e.g. 12.5 gives "12.50"; null gives "0.00". */
    public static String formatPrice(Double price) {
        return String.format(Locale.US, "%.2f", price == null ? 0.0 : price);
    }

    /** "2026-12-17 14:05:00" gives "17 Dec 2026, 14:05"; text that does not parse is returned as is. */
    public static String getPrettyTimeStringFromDate(String date) {
        try {
            Locale locale = AppSettings.getDefaultContext().getResources().getConfiguration().getLocales().get(0);
            return new SimpleDateFormat("d MMM yyyy, HH:mm", locale).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    public static boolean validateEmail(String email) {
        return email != null && email.trim().matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    /** Minutes to drive the given metres at 30 km/h, at least 1 (e.g. 2000 m gives 4). */
    public static long getMinutesFromDistance(double distance) {
        return Math.max(1, Math.round(distance / METRES_PER_MINUTE));
    }
}
