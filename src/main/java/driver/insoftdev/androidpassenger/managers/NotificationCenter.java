/*
 * Wraps LocalBroadcastManager so screens and managers exchange notifications by name inside the
 * app process. registerReceiver filters on the name as the intent action, postNotification sends
 * an intent with that action, and unregisterReceiver ends a receiver's subscriptions. Receivers
 * stay registered until unregisterReceiver is called, so each registration needs a matching
 * unregister.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Named app notifications delivered as local broadcasts. A notification's name is the action of
 * its intent, and the optional message travels as the String extra "message".
 */
public class NotificationCenter {
    /**
     * Each constant's value is its own name, so a poster and a receiver that use the same constant
     * meet on the same action.
     */
    public static final String CSGPSManagerNewAddress = "CSGPSManagerNewAddress";
    public static final String CSNotificationAccountManagerLogout = "CSNotificationAccountManagerLogout";
    public static final String CSPriceViewRequestedBook = "CSPriceViewRequestedBook";
    public static final String CSLoadingManagerUpdateText = "CSLoadingManagerUpdateText";
    public static final String CSPriceViewWillHide = "CSPriceViewWillHide";
    public static final String CSPriceViewWillShow = "CSPriceViewWillShow";
    public static final String CSPriceViewAddReturn = "CSPriceViewAddReturn";
    public static final String CSPriceViewRemoveReturn = "CSPriceViewRemoveReturn";
    public static final String CSMapManagerUserInteractionStarted = "CSMapManagerUserInteractionStarted";
    public static final String CSMapManagerUserInteractionEnded = "CSMapManagerUserInteractionEnded";
    public static final String CSNotificationApplicationBecameActive = "CSNotificationApplicationBecameActive";
    public static final String CSNotificationApplicationDidEnterBackground = "CSNotificationApplicationDidEnterBackground";
    public static final String CSBookingManagerPostingStarted = "CSBookingManagerPostingStarted";
    public static final String CSBookingManagerPostingFinished = "CSBookingManagerPostingFinished";
    public static final String CSBookingManagerStartedPriceRequest = "CSBookingManagerStartedPriceRequest";
    public static final String CSNotificationAccountManagerNearbyDrivers = "CSNotificationAccountManagerNearbyDrivers";
    public static final String CSAccountManagerNearestDriver = "CSAccountManagerNearestDriver";
    public static final String CSNotificationAccountManagerUserRegistered = "CSNotificationAccountManagerUserRegistered";
    public static final String CSNotificationAccountManagerLogin = "CSNotificationAccountManagerLogin";
    public static final String CSNotificationAccountManagerLoginFailed = "CSNotificationAccountManagerLoginFailed";

    private static LocalBroadcastManager broadcastManager() {
        // Every call goes through the same process-wide LocalBroadcastManager instance.
        return LocalBroadcastManager.getInstance(AppSettings.getDefaultContext().getApplicationContext());
    }

    public static void registerReceiver(BroadcastReceiver receiver, String notificationName) {
        // The filter matches only this action; registering one receiver under several names needs
        // one call per name.
        broadcastManager().registerReceiver(receiver, new IntentFilter(notificationName));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        // Removes the receiver from all names it was registered under.
        broadcastManager().unregisterReceiver(receiver);
    }

    public static void postNotification(String notificationName) {
        // Posting without a message still adds the "message" extra, as null, so
        // getStringExtra("message") returns null.
        postNotification(notificationName, null);
    }

    public static void postNotification(String notificationName, String message) {
        // sendBroadcast queues the intent and delivers it on the main thread later, so receivers
        // have not run yet when this returns.
        broadcastManager().sendBroadcast(new Intent(notificationName).putExtra("message", message));
    }
}
