package driver.insoftdev.androidpassenger.fragments;

import android.support.v4.app.DialogFragment;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

/**
 * Shows htmlStringToLoad in a web view, full screen unless isFullScreen is false; dismissBlock,
 * when set, runs on dismiss.
 */
public class SimpleWebViewDialogFragment extends DialogFragment {
    public String htmlStringToLoad;
    public boolean isFullScreen = true;
    public SQResult dismissBlock;
    // issue: Profile, vouchers, credit card, contact, settings, terms and logout
}
