/*
 * Wraps SQGetBookings so each history tab asks for its own set of booking statuses through one
 * shared fetchBookings path. That path hands the request's error string to the callback, and its
 * bookings as well on success only.
 */
package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Paged booking fetches for the history tabs, newest first; the result object is an ArrayList of
 * Booking_Obj, or null on an error.
 */
public class HistoryManager {
    public static void getAllocatedBookings(int offset, int count, ObjectCallback completionBlock) {
        // One request covers all six statuses, so the tab pages through them as a single list.
        fetchBookings(offset, count, completionBlock, CSBookingStatus.Allocated, CSBookingStatus.PreAllocated,
                CSBookingStatus.Confirmed, CSBookingStatus.DOW, CSBookingStatus.DAP, CSBookingStatus.POB);
    }

    public static void getUnallocatedBookings(int offset, int count, ObjectCallback completionBlock) {
        fetchBookings(offset, count, completionBlock, CSBookingStatus.Unallocated);
    }

    public static void getDoneBookings(int offset, int count, ObjectCallback completionBlock) {
        // Done and Cancelled bookings come back mixed in one list, paged by the same offset and
        // count.
        fetchBookings(offset, count, completionBlock, CSBookingStatus.Done, CSBookingStatus.Cancelled);
    }

    private static void fetchBookings(int offset, int count, final ObjectCallback completionBlock, String... statuses) {
        final SQGetBookings request = new SQGetBookings(AppSettings.getDefaultContext());
        // The client id is read from AccountManager's Client, so that must be set before any
        // history fetch.
        request.StartFetchingBookingsWithStatuses(AccountManager.getInstance().Client.id_client, new ArrayList<String>(Arrays.asList(statuses)), offset, count, new SQResult() {
            @Override
            public void onComplete() {
                // equals is called on errorString, so the request must leave it non-null when it
                // completes.
                boolean ok = request.errorString.equals(SQError.NoErr);
                completionBlock.onComplete(request.errorString, ok ? request.bookings : null);
            }
        });
    }
}
