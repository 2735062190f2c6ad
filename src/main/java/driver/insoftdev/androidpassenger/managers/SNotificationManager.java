package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.SuccessBlock;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;

/**
 * Notification templates, emails, new-booking notifications and listening for the driver who
 * accepts an auto-dispatched (AD) booking.
 */
public class SNotificationManager {
    private static final SNotificationManager INSTANCE = new SNotificationManager();

    public static SNotificationManager getInstance() {
        return INSTANCE;
    }

    //region templates and email
    public void getNotificationTemplates(SQResult completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        completionBlock.onComplete();
    }

    public void postEmailNotification(String template, Object arg2AlwaysNull, MapCallback completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }
    //endregion

    //region bookings and AD
    public void postNewBookingNotifications(ArrayList<Booking_Obj> bookingObjects) {
        // issue: Book and pay
    }

    public void fetchADBookingDriverForBooking(Booking_Obj bookingObj, SuccessBlock completionBlock) {
        // issue: Book and pay
    }

    public void updateADBooking(Booking_Obj bookingObj) {
        // issue: Book and pay
    }

    public void disableADListener() {
        // issue: Book and pay
    }
    //endregion
}
