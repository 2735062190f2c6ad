package driver.insoftdev.androidpassenger.fragments;

import android.support.v4.app.DialogFragment;

import driver.insoftdev.androidpassenger.model.booking.Client;

/**
 * The signed-in client's profile, from the main menu.
 */
public class MyProfileDialogFragment extends DialogFragment {
    public Client clientProfile;
    // issue: Profile, vouchers, credit card, contact, settings, terms and logout
}
