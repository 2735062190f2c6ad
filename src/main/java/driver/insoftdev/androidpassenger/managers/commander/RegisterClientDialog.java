package driver.insoftdev.androidpassenger.managers.commander;

import android.app.Activity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;

/**
 * Registration dialog: collects the new client's details, registers the client and reports the
 * result.
 */
public class RegisterClientDialog {
    public interface RegisterClientCallback {
        void onComplete(Client registeredClient, String errorString, boolean didCancel);
    }

    public void display(Activity activity, RegisterClientCallback callback) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        callback.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), false);
    }
}
