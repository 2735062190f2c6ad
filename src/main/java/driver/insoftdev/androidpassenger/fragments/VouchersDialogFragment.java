/*
 * Lists the vouchers stored in DefaultsManager and lets the client add one by code or change one
 * through a picker. reloadVouchers refills vouchers and the adapter together, so a list position
 * points to the same voucher in both. Adding queries the server path vouchers/<code> and, when the
 * parsed voucher is valid, makes it primary through AccountManager. Picker choices also go through
 * AccountManager. Each successful change is followed by reloadVouchers, so the list shows the new
 * states.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;
import java.util.Map;

/**
 * The client's vouchers, from the main menu: the stored list, a code field that adds a voucher
 * as the primary one, and per voucher: make primary, deactivate or reactivate.
 */
public class VouchersDialogFragment extends DialogFragment {
    private ArrayList<Voucher> vouchers;
    private ArrayAdapter<String> adapter;
    private EditText codeField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(LocalizationManager.getLocalizedStringCapitalized(R.string.vouchers));
        AccountManager.getInstance().checkActiveVoucher();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utilities.getDPFromPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        codeField = new EditText(getActivity());
        codeField.setHint(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.code));
        codeField.setSingleLine();
        layout.addView(codeField);
        Button addButton = new Button(getActivity());
        addButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.add_voucher));
        ColorManager.setColorForButton(addButton, ColorManager.controlsColor);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed before use, so a code of only spaces counts as empty and is
                // ignored.
                addVoucher(codeField.getText().toString().trim());
            }
        });
        layout.addView(addButton);

        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes vouchers directly, because reloadVouchers adds the rows in that
                // list's order.
                showVoucherOptions(vouchers.get(position));
            }
        });
        layout.addView(listView);
        // Runs after the adapter is created, since reloadVouchers clears and fills it.
        reloadVouchers();
        return layout;
    }

    private void reloadVouchers() {
        // Re-reads the stored list on every reload instead of editing vouchers in place.
        vouchers = DefaultsManager.getVouchers();
        adapter.clear();
        for (Voucher voucher : vouchers) {
            // Primary wins over the other states: a voucher with active_local 1 shows as primary
            // even when it is invalid; otherwise isValidVoucher picks active or inactive. Example
            // row: "SPRING  discount: 10  (primary)".
            int state = voucher.active_local.equals(1) ? R.string.primary : voucher.isValidVoucher() ? R.string.active : R.string.inactive;
            adapter.add(voucher.code + "  " + LocalizationManager.getLocalizedString(R.string.discount) + ": " + voucher.discount
                    + "  (" + LocalizationManager.getLocalizedString(state) + ")");
        }
    }

    // The server's voucher with this code becomes the primary one, when it is valid.
    private void addVoucher(String code) {
        if (code.isEmpty())
            return;
        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), 0);
        // Uri.encode keeps the code inside one path segment, e.g. "A B" becomes "A%20B" and a '/'
        // is escaped.
        serverQuery.SetPath("vouchers/" + Uri.encode(code));
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                // A server or network error is shown as it is, and nothing changes.
                if (!serverQuery.errorString.equals(SQError.NoErr)) {
                    GlobalNotifier.displayWarningMessage(serverQuery.errorString);
                    return;
                }
                // When "records" is missing, opt returns null, String.valueOf turns that into
                // "null", and Gson parses it to a null voucher, which the next check catches.
                Voucher voucher = new Gson().fromJson(String.valueOf(serverQuery.serverResponse.opt("records")), Voucher.class);
                if (voucher == null || !voucher.isValidVoucher()) {
                    GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.voucher_not_valid));
                    return;
                }
                AccountManager.getInstance().setPrimaryVoucher(voucher);
                // The field is cleared only on success, so a rejected code stays for editing.
                codeField.setText("");
                reloadVouchers();
                GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sucess));
            }
        });
        serverQuery.Start();
    }

    private void showVoucherOptions(final Voucher voucher) {
        final String primaryTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.make_primary);
        final String deactivateTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.deactivate);
        final String reactivateTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.reactivate);
        ArrayList<String> options = new ArrayList<String>();
        // Make primary is offered only for a valid voucher that is not already primary.
        if (voucher.isValidVoucher() && !voucher.active_local.equals(1))
            options.add(primaryTitle);
        // Exactly one of deactivate or reactivate is always offered: status "1" gives deactivate,
        // and any other status, including null, gives reactivate.
        options.add("1".equals(voucher.status) ? deactivateTitle : reactivateTitle);

        GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), voucher.code, options, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                // A non-NoErr answer from the picker leaves everything unchanged and skips the
                // reload.
                if (!errorString.equals(SQError.NoErr))
                    return;
                // The chosen option comes back as its title under "MapKeyTitle", so the choice is
                // matched against the localized titles built above.
                String selectedTitle = (String) resultMap.get("MapKeyTitle");
                // Any title other than make primary or deactivate is handled as reactivate.
                if (selectedTitle.equals(primaryTitle))
                    AccountManager.getInstance().setPrimaryVoucher(voucher);
                else if (selectedTitle.equals(deactivateTitle))
                    AccountManager.getInstance().deactivateVoucher(voucher);
                else
                    AccountManager.getInstance().reactivateVoucher(voucher);
                reloadVouchers();
            }
        });
    }
}
