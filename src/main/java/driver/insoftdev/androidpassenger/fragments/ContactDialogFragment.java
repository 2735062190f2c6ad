/*
 * Builds the contact dialog's view in code: a vertical layout with three text lines read from the
 * shared AppSettings instance, then a call button. The values are read once, when the view is
 * created, so they are whatever initGlobalSettings last stored. The call button reads the phone
 * number again at click time and hands a tel: intent to the default context. GlobalNotifier shows
 * a warning when there is no number or the call activity fails to start.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

/**
 * The company's contact details, from the main menu: name, phone number and email from the
 * settings, and a button that calls the company.
 */
public class ContactDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(LocalizationManager.getLocalizedStringCapitalized(R.string.contact));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utilities.getDPFromPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        AppSettings settings = AppSettings.getInstance();
        // addLine returns its TextView so the company name alone can be set bold; the phone and
        // email lines keep the regular font.
        addLine(layout, settings.CSCompanyName).setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        addLine(layout, settings.CSCompanyPhoneNumber1);
        addLine(layout, settings.CSCompanyEmail);

        Button callButton = new Button(getActivity());
        callButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.call));
        ColorManager.setColorForButton(callButton, ColorManager.controlsColor);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCompany();
            }
        });
        layout.addView(callButton);
        return layout;
    }

    /**
     * Appends one styled TextView to the layout and returns it. ColorManager.textColor must be a
     * string Color.parseColor accepts, such as "#000000", or parseColor throws.
     */
    private TextView addLine(LinearLayout layout, String text) {
        TextView line = new TextView(getActivity());
        line.setText(text);
        line.setTextColor(Color.parseColor(ColorManager.textColor));
        line.setTextSize(AppSettings.getFormTextSize());
        layout.addView(line);
        return line;
    }

    // As MenuActivity calls the company.
    private void callCompany() {
        // The field is null only while the settings have not filled it. The number is trimmed
        // before it goes into the tel: URI, so " 0123 " becomes tel:0123.
        if (AppSettings.getInstance().CSCompanyPhoneNumber1 != null) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppSettings.getInstance().CSCompanyPhoneNumber1.trim()));
            try {
                AppSettings.getDefaultContext().startActivity(callIntent);
            }
            catch (Exception e) {
                GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
            }
        }
        else {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_call_failed_invalid_number));
        }
    }
}
