/*
 * Shows one multi-field dialog and checks its answers. If they pass, it hands a new Client to
 * AccountManager.registerClient. Field labels are built in a fixed order, so the dialog's values
 * list is read by position. Each outcome reaches the caller through one RegisterClientCallback
 * call: cancel, a local validation message, or the server's error string.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.Activity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registration dialog: asks for first and last name, email, mobile and password, registers the
 * client through AccountManager.registerClient and reports the registered client (with its
 * password), the error, or that the user cancelled.
 */
public class RegisterClientDialog {
    /**
     * client is non-null only when the server answer equals SQError.NoErr; otherwise errorString
     * carries the localized reason. didCancel is true only when a button other than register was
     * chosen.
     */
    public interface RegisterClientCallback {
        void onComplete(Client registeredClient, String errorString, boolean didCancel);
    }

    public void display(Activity activity, final RegisterClientCallback callback) {
        final String registerTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.register);
        ArrayList<String> fields = new ArrayList<String>();
        // This order sets the indexes read below: 0 first name, 1 last name, 2 email, 3 mobile, 4
        // password.
        for (int id : new int[]{R.string.first_name, R.string.last_name, R.string.email, R.string.mobile, R.string.password})
            fields.add(LocalizationManager.getLocalizedStringCapitalizedSentence(id));

        // The register button text is the title string itself, which is how the handler tells it
        // apart from cancel.
        GlobalNotifier.displayMultiDialog(registerTitle, "", registerTitle,
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), fields, new MultiDialogCallback() {
            @Override
            public void onComplete(String selectedOption, List values) {
                if (!selectedOption.equals(registerTitle)) {
                    callback.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled), true);
                    return;
                }
                // A value of only spaces counts as empty, so "  " fails here before any server
                // call.
                for (Object value : values)
                    if (((String) value).trim().isEmpty()) {
                        callback.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_fields_are_required), false);
                        return;
                    }
                if (!Utilities.validateEmail((String) values.get(2))) {
                    callback.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email_invalid), false);
                    return;
                }
                Client client = new Client();
                client.first_name = ((String) values.get(0)).trim();
                client.last_name = ((String) values.get(1)).trim();
                client.email = ((String) values.get(2)).trim();
                client.mobile = ((String) values.get(3)).trim();
                // The password is stored untrimmed, so leading or trailing spaces become part of
                // it.
                client.password = (String) values.get(4);
                // The reported client is AccountManager's current Client, not anything read from
                // resultMap.
                AccountManager.getInstance().registerClient(client, new MapCallback() {
                    @Override
                    public void onComplete(String errorString, Map resultMap) {
                        // registerClient leaves the registered client (with its password) in AccountManager
                        callback.onComplete(errorString.equals(SQError.NoErr) ? AccountManager.getInstance().Client : null, errorString, false);
                    }
                });
            }
        }, activity);
    }
}
