/*
 * Shows the client's profile as five editable fields, prefilled from clientProfile, which must be
 * set before the view is created. Save copies the profile, overwrites the copy with the field
 * values, checks them locally, then sends the copy through AccountManager.updateClientAccount.
 * Only when the server answers SQError.NoErr are the new credentials stored with saveUsername and
 * the dialog dismissed. Otherwise the server's error is shown and the fields stay as typed.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

/**
 * The signed-in client's profile, from the main menu: the fields registration asks for, saved
 * through AccountManager.updateClientAccount.
 */
public class MyProfileDialogFragment extends DialogFragment {
    public Client clientProfile;
    /**
     * Kept as fields so saveProfile can read the views that onCreateView built.
     */
    private EditText firstName, lastName, email, mobile, password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(LocalizationManager.getLocalizedStringCapitalized(R.string.my_profile));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utilities.getDPFromPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        firstName = addField(layout, R.string.first_name, clientProfile.first_name);
        lastName = addField(layout, R.string.last_name, clientProfile.last_name);
        email = addField(layout, R.string.email, clientProfile.email);
        mobile = addField(layout, R.string.mobile, clientProfile.mobile);
        password = addField(layout, R.string.password, clientProfile.password);
        // Set after the fields are created: email and mobile get matching keyboards, and the
        // password field masks its text, including the prefilled value.
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mobile.setInputType(InputType.TYPE_CLASS_PHONE);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button saveButton = new Button(getActivity());
        saveButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.save));
        ColorManager.setColorForButton(saveButton, ColorManager.controlsColor);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        layout.addView(saveButton);
        return layout;
    }

    /**
     * hint is a string resource id, localized to become the field's hint. text prefills the field.
     */
    private EditText addField(LinearLayout layout, int hint, String text) {
        EditText field = new EditText(getActivity());
        field.setHint(LocalizationManager.getLocalizedStringCapitalizedSentence(hint));
        field.setText(text);
        layout.addView(field);
        return field;
    }

    // Changes a copy, so Client changes only when the server accepts it; the saved login follows the new email and password.
    private void saveProfile() {
        // The Gson round trip serializes clientProfile and parses it back, giving a separate
        // Client whose edits leave clientProfile unchanged.
        final Client newClient = new Gson().fromJson(new Gson().toJson(clientProfile), Client.class);
        newClient.first_name = firstName.getText().toString().trim();
        newClient.last_name = lastName.getText().toString().trim();
        newClient.email = email.getText().toString().trim();
        newClient.mobile = mobile.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it; the other
        // four fields are trimmed.
        newClient.password = password.getText().toString();
        // Trimming comes first, so a field holding only spaces, e.g. "  ", counts as empty and
        // fails this check.
        if (newClient.first_name.isEmpty() || newClient.last_name.isEmpty() || newClient.email.isEmpty() || newClient.mobile.isEmpty() || newClient.password.isEmpty()) {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_fields_are_required));
            return;
        }
        if (!Utilities.validateEmail(newClient.email)) {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email_invalid));
            return;
        }
        AccountManager.getInstance().updateClientAccount(newClient, new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object result) {
                // errorString is compared with SQError.NoErr, so the callback must pass a non-null
                // string.
                if (errorString.equals(SQError.NoErr)) {
                    AccountManager.getInstance().saveUsername(newClient.email, newClient.password);
                    GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.profile_updated));
                    // The dialog is dismissed only on success, so after a server error it stays
                    // open for corrections.
                    dismiss();
                }
                else {
                    GlobalNotifier.displayWarningMessage(errorString);
                }
            }
        });
    }
}
