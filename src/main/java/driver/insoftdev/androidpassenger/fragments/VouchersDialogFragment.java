package driver.insoftdev.androidpassenger.fragments;

import android.support.v4.app.DialogFragment;

/**
 * The client's vouchers, from the main menu.
 */
public class VouchersDialogFragment extends DialogFragment {
    // issue: Profile, vouchers, credit card, contact, settings, terms and logout
}
