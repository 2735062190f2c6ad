package driver.insoftdev.androidpassenger.fragments;

import android.support.v4.app.DialogFragment;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

/**
 * Details of one booking from the history list.
 */
public class JobDialogFragment extends DialogFragment {
    public Booking_Obj attachedJob;
    // issue: My bookings history
}
