package driver.insoftdev.androidpassenger.fragments;

import android.support.v4.app.DialogFragment;

/**
 * The company's contact details, from the main menu.
 */
public class ContactDialogFragment extends DialogFragment {
    // issue: Profile, vouchers, credit card, contact, settings, terms and logout
}
