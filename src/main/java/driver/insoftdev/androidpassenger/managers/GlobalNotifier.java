/*
 * Builds the app's toasts, AlertDialogs and popup menus for messages, list pickers, two-button
 * confirmations and text-input dialogs. The shared Answer class folds a button or list tap and a
 * cancel into one answer(which) call, so each dialog handles its ways of closing in one place.
 * Pickers report through choice and canceled, two-button dialogs run one of two SQResult actions,
 * and input dialogs hand back a button title with the fields' texts. Methods without a Context
 * argument use AppSettings.getDefaultContext(), which must be able to show dialogs when they are
 * called.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.managers.commander.MultiDialogMessage;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All dialogs, pickers and messages, shown on AppSettings.getDefaultContext(). Pickers and menus
 * answer with SQError.NoErr and the keys "MapKeyIndex" (Integer) and "MapKeyTitle" (String); closed
 * without a choice they answer "you canceled", an index past the last item and an empty title.
 */
public class GlobalNotifier {
    //region messages
    public static void displayUserMessage(String message) {
        toast(message);
    }

    /** A dialog with one button; the completion block (may be null) runs when it closes. */
    public static void displayUserMessage(String title, String message, String buttonTitle, final SQResult completionBlock) {
        // A null positive listener still lets the button close the dialog, so the dismiss listener
        // fires for a tap and for the back key alike.
        new AlertDialog.Builder(AppSettings.getDefaultContext()).setTitle(title).setMessage(message).setPositiveButton(buttonTitle, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (completionBlock != null)
                            completionBlock.onComplete();
                    }
                }).show();
    }

    /**
     * The warning, info and success variants all end in the same long toast, so the message kind
     * makes no visible difference.
     */
    public static void displayWarningMessage(String message) {
        toast(message);
    }

    public static void displayInfoMessage(String message) {
        toast(message);
    }

    public static void displaySuccessMessage(String message) {
        toast(message);
    }

    private static void toast(String message) {
        Toast.makeText(AppSettings.getDefaultContext(), message, Toast.LENGTH_LONG).show();
    }
    //endregion

    //region pickers
    public static void displayListPicker(Context context, String title, ArrayList<String> options, MapCallback completionBlock) {
        showList(new AlertDialog.Builder(context).setTitle(title), options, completionBlock);
    }

    /** The message is shown under the title; the 5th and 6th arguments (always null and true) are not used. */
    public static void displayListPicker(Context context, String title, String message, ArrayList<String> options, Object arg5AlwaysNull, boolean arg6AlwaysTrue, MapCallback completionBlock) {
        TextView header = new TextView(context);
        // Title and message go into one padded header view with a blank line between them.
        header.setText(title + "\n\n" + message);
        int padding = Utilities.getDPFromPixels(16);
        header.setPadding(padding, padding, padding, padding);
        showList(new AlertDialog.Builder(context).setCustomTitle(header), options, completionBlock);
    }

    /**
     * The same Answer handles item clicks and cancel: a tap gives the item's position, while back
     * or an outside touch gives CANCELED.
     */
    private static void showList(AlertDialog.Builder builder, final ArrayList<String> options, final MapCallback completionBlock) {
        Answer answer = new Answer() {
            @Override
            void answer(int which) {
                // On cancel the index is options.size(), one past the last item, so with 3 options
                // it is 3 and never matches a real choice.
                if (which == CANCELED)
                    completionBlock.onComplete(canceled(), choice(options.size(), ""));
                else
                    completionBlock.onComplete(SQError.NoErr, choice(which, options.get(which)));
            }
        };
        builder.setItems(options.toArray(new String[0]), answer).setOnCancelListener(answer).show();
    }

    public static void displayPopupMenu(View anchor, final MapCallback completionBlock, final ArrayList<String> items, Context context) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        // Each item's id and order are its list position, so item.getItemId() below maps straight
        // back into items.
        for (int i = 0; i < items.size(); i++)
            popupMenu.getMenu().add(Menu.NONE, i, i, items.get(i));
        // A one-element array lets the anonymous listeners share a mutable flag; the popup also
        // dismisses after a click, and the flag keeps that dismiss from reporting a cancel as
        // well.
        final boolean[] chosen = {false};
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                chosen[0] = true;
                completionBlock.onComplete(SQError.NoErr, choice(item.getItemId(), items.get(item.getItemId())));
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Only a dismiss without a click, such as a touch outside, reports the cancel
                // answer with index items.size().
                if (!chosen[0])
                    completionBlock.onComplete(canceled(), choice(items.size(), ""));
            }
        });
        popupMenu.show();
    }

    /**
     * The index is boxed as an Integer, so callers read MapKeyIndex with an Integer cast.
     */
    private static Map<String, Object> choice(int index, String title) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("MapKeyIndex", index);
        result.put("MapKeyTitle", title);
        return result;
    }

    /**
     * Callers tell a choice from a cancel by comparing the error with SQError.NoErr, since this
     * text never takes its place on a choice.
     */
    private static String canceled() {
        return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled);
    }
    //endregion

    //region dialogs
    public static void displayDialog(String title, String message, String firstButtonTitle, String secondButtonTitle, SQResult firstAction, SQResult secondAction) {
        showDialog(new AlertDialog.Builder(AppSettings.getDefaultContext()).setTitle(title).setMessage(message), firstButtonTitle, secondButtonTitle, firstAction, secondAction);
    }

    public static void displayDialog(String title, String firstButtonTitle, String secondButtonTitle, SQResult firstAction, SQResult secondAction, Context context) {
        showDialog(new AlertDialog.Builder(context).setTitle(title), firstButtonTitle, secondButtonTitle, firstAction, secondAction);
    }

    // Closed without a button (back key), the dialog runs the second action.
    private static void showDialog(AlertDialog.Builder builder, String firstButtonTitle, String secondButtonTitle, final SQResult firstAction, final SQResult secondAction) {
        Answer answer = new Answer() {
            @Override
            void answer(int which) {
                // Only BUTTON_POSITIVE runs firstAction; the negative button and CANCELED both run
                // secondAction, and a null action is skipped.
                SQResult action = which == DialogInterface.BUTTON_POSITIVE ? firstAction : secondAction;
                if (action != null)
                    action.onComplete();
            }
        };
        builder.setPositiveButton(firstButtonTitle, answer).setNegativeButton(secondButtonTitle, answer).setOnCancelListener(answer).show();
    }

    public static void displayMultiDialog(String title, String message, String firstButtonTitle, String secondButtonTitle, ArrayList<String> inputFieldNames, MultiDialogCallback completionBlock, Context context) {
        showInputDialog(context, title, message, firstButtonTitle, secondButtonTitle, inputFieldNames, null, completionBlock);
    }

    public static void displayUIDialog(MultiDialogMessage message) {
        showInputDialog(AppSettings.getDefaultContext(), message.title, message.message, message.positiveButtonTitle,
                message.negativeButtonTitle, message.inputFieldsNames, message.inputFieldsData, message.callback);
    }

    // One text field per name (the name is its hint), prefilled from data; the callback gets the tapped button's
    // title ("" when closed without one) and the fields' texts.
    private static void showInputDialog(Context context, String title, String message, final String firstButtonTitle, final String secondButtonTitle,
                                        ArrayList<String> names, ArrayList<String> data, final MultiDialogCallback callback) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utilities.getDPFromPixels(16);
        layout.setPadding(padding, 0, padding, 0);
        final ArrayList<EditText> fields = new ArrayList<EditText>();
        // A null names list gives a dialog with no fields, and the callback then gets an empty
        // list.
        for (int i = 0; names != null && i < names.size(); i++) {
            EditText field = new EditText(context);
            field.setHint(names.get(i));
            // data may be null or shorter than names; fields without a value start empty, so names
            // Email and Password with one data entry fill only Email.
            if (data != null && i < data.size())
                field.setText(data.get(i));
            // A field whose name matches the localized password text, ignoring case, is masked;
            // any other name gets plain text input.
            if (names.get(i).equalsIgnoreCase(LocalizationManager.getLocalizedString(R.string.password)))
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(field);
            fields.add(field);
        }
        Answer answer = new Answer() {
            @Override
            void answer(int which) {
                // Texts are read when the dialog closes, in the order of names, so values.get(i)
                // belongs to names.get(i).
                ArrayList<String> values = new ArrayList<String>();
                for (EditText field : fields)
                    values.add(field.getText().toString());
                // Callers tell the button by comparing with the titles they passed; a cancel gives
                // an empty string, which matches neither button unless a title was itself empty.
                callback.onComplete(which == DialogInterface.BUTTON_POSITIVE ? firstButtonTitle
                        : which == DialogInterface.BUTTON_NEGATIVE ? secondButtonTitle : "", values);
            }
        };
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(layout).setPositiveButton(firstButtonTitle, answer)
                .setNegativeButton(secondButtonTitle, answer).setOnCancelListener(answer).show();
    }

    // A button or list item (which) or, closed without a choice, CANCELED.
    private static abstract class Answer implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * Integer.MIN_VALUE cannot clash with list positions, which start at 0, or with the dialog
         * button constants, which are small negative numbers.
         */
        static final int CANCELED = Integer.MIN_VALUE;

        abstract void answer(int which);

        @Override
        public void onClick(DialogInterface dialog, int which) {
            answer(which);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancel covers the back key and, where allowed, a touch outside the dialog; a dismiss
            // made in code does not call it.
            answer(CANCELED);
        }
    }
    //endregion
}
