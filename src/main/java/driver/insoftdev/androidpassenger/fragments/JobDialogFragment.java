/*
 * Turns attachedJob into a plain-text alert: a headline with the booking id and status, then one
 * "Label: value" line per detail, appended by addLine. attachedJob must be set before the dialog
 * is created. Its Booking, Payment and BookingCharge are read without null checks, while waypoints
 * and driver are optional. The dropoff line is skipped when hasNoDropoff reports true.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

/**
 * Details of one booking from the history list: reference and status, pickup time, route, driver,
 * payment and price.
 */
public class JobDialogFragment extends DialogFragment {
    public Booking_Obj attachedJob;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Booking booking = attachedJob.Booking;
        // Headline, e.g. "Booking 42 · confirmed". addLine starts each later line with a newline,
        // so the message never begins with a blank line.
        StringBuilder text = new StringBuilder(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking) + " " + booking.id_booking + " · " + booking.status);
        addLine(text, R.string.pickup_date_and_time, Utilities.getPrettyTimeStringFromDate(booking.pickup_time));
        addLine(text, R.string.pickup, booking.pickup_address);
        if (attachedJob.JourneyWaypoint != null) {
            // One via line per waypoint, in list order, between pickup and dropoff.
            for (RouteCheckpoint via : attachedJob.JourneyWaypoint) {
                addLine(text, R.string.via, via.address);
            }
        }
        if (!attachedJob.hasNoDropoff()) {
            addLine(text, R.string.dropoff, booking.dropoff_address);
        }
        if (attachedJob.Driver != null) {
            addLine(text, R.string.driver, attachedJob.Driver.first_name + " " + attachedJob.Driver.last_name + ", " + attachedJob.Driver.mobile);
        }
        addLine(text, R.string.payment_method, booking.payment_method + " · " + attachedJob.Payment.payment_status);
        addLine(text, R.string.total_price_is, attachedJob.BookingCharge.total_journey);
        // The OK button has a null listener, which makes it simply close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_details))
                .setMessage(text.toString())
                .setPositiveButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null)
                .create();
    }

    /**
     * Appends "\n" + localized label + ": " + value. A null value is appended as the text "null".
     */
    private static void addLine(StringBuilder text, int labelId, String value) {
        text.append("\n").append(LocalizationManager.getLocalizedStringCapitalizedSentence(labelId)).append(": ").append(value);
    }
}
