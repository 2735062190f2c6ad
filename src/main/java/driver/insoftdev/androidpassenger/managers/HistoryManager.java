package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;

/**
 * Paged booking fetches for the history tabs; the result object is an ArrayList of Booking_Obj.
 */
public class HistoryManager {
    public static void getAllocatedBookings(int offset, int count, ObjectCallback completionBlock) {
        // issue: My bookings history
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public static void getUnallocatedBookings(int offset, int count, ObjectCallback completionBlock) {
        // issue: My bookings history
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public static void getDoneBookings(int offset, int count, ObjectCallback completionBlock) {
        // issue: My bookings history
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }
}
