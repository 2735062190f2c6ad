package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.SuccessBlock;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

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
    /** GET notification_templates (the server fills them in when it sends), then runs the block whatever the answer. */
    public void getNotificationTemplates(final SQResult completionBlock) {
        final ServerQuery query = new ServerQuery(AppSettings.getDefaultContext(), 0);
        query.SetPath("notification_templates");
        query.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                completionBlock.onComplete();
            }
        });
        query.Start();
    }

    /** POST notifications/email: the server fills the template for the signed-in client and emails it to them. */
    public void postEmailNotification(String template, Object arg2AlwaysNull, final MapCallback completionBlock) {
        final ServerQuery query = new ServerQuery(AppSettings.getDefaultContext(), 1);
        query.SetPath("notifications/email");
        JSONObject body = new JSONObject();
        try {
            body.put("template", template);
        } catch (Exception e) {}
        query.SetPostParams(body);
        query.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                completionBlock.onComplete(query.errorString, null);
            }
        });
        query.Start();
    }
    //endregion

    //region bookings and AD
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private SuccessBlock adCompletionBlock;
    private Runnable adCheck;

    /** POST notifications/bookings {ids}: the company is told of these bookings. */
    public void postNewBookingNotifications(ArrayList<Booking_Obj> bookingObjects) {
        JSONArray ids = new JSONArray();
        for (Booking_Obj someBooking : bookingObjects)
            if (someBooking.Booking.id_booking != null)
                ids.put(someBooking.Booking.id_booking);
        if (ids.length() == 0)
            return;
        ServerQuery query = new ServerQuery(AppSettings.getDefaultContext(), 1);
        query.SetPath("notifications/bookings");
        try {
            query.SetPostParams(new JSONObject().put("ids", ids));
        } catch (JSONException e) {}
        query.Start();
    }

    /** Keeps the block that updateADBooking answers: (true, message naming the driver) or (false, null). */
    public void fetchADBookingDriverForBooking(Booking_Obj bookingObj, SuccessBlock completionBlock) {
        adCompletionBlock = completionBlock;
    }

    /** Checks the posted booking every few seconds until a driver has accepted it or it is Cancelled. */
    public void updateADBooking(final Booking_Obj bookingObj) {
        adHandler.removeCallbacks(adCheck);
        adCheck = new Runnable() {
            @Override
            public void run() {
                final Runnable check = this;
                final SQGetBookings request = new SQGetBookings(AppSettings.getDefaultContext());
                request.StartFetchingBookingsWithIDs(AccountManager.getInstance().Client.id_client, new ArrayList<String>(Arrays.asList(bookingObj.Booking.id_booking)), new SQResult() {
                    @Override
                    public void onComplete() {
                        if (adCheck != check)
                            return;
                        Booking_Obj posted = request.errorString.equals(SQError.NoErr) && !request.bookings.isEmpty() ? request.bookings.get(0) : null;
                        String status = posted == null ? "" : posted.Booking.status;
                        SuccessBlock block = adCompletionBlock;
                        // Any status after Unallocated but Cancelled means a driver has accepted it.
                        boolean accepted = !status.equals("") && !status.equals(CSBookingStatus.Unallocated) && !status.equals(CSBookingStatus.Cancelled);
                        if (!accepted && !status.equals(CSBookingStatus.Cancelled)) {
                            adHandler.postDelayed(check, 3000);
                            return;
                        }
                        disableADListener();
                        if (block != null && accepted)
                            block.onComplete(true, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.driver) + ": " + posted.Driver.first_name
                                    + " " + posted.Driver.last_name + " (" + LocalizationManager.getLocalizedString(R.string.allocated) + ")");
                        else if (block != null)
                            block.onComplete(false, null);
                    }
                });
            }
        };
        adHandler.postDelayed(adCheck, 3000);
    }

    public void disableADListener() {
        adHandler.removeCallbacks(adCheck);
        adCheck = null;
        adCompletionBlock = null;
    }
    //endregion
}
