package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.view.View;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.managers.commander.MultiDialogMessage;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;

/**
 * All dialogs, pickers and messages, shown on AppSettings.getDefaultContext(). Pickers and menus
 * answer with SQError.NoErr and the keys "MapKeyIndex" (Integer) and "MapKeyTitle" (String).
 */
public class GlobalNotifier {
    //region messages
    public static void displayUserMessage(String message) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayUserMessage(String title, String message, String buttonTitle, SQResult completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayWarningMessage(String message) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayInfoMessage(String message) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displaySuccessMessage(String message) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }
    //endregion

    //region pickers
    public static void displayListPicker(Context context, String title, ArrayList<String> options, MapCallback completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayListPicker(Context context, String title, String message, ArrayList<String> options, Object arg5AlwaysNull, boolean arg6AlwaysTrue, MapCallback completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayPopupMenu(View anchor, MapCallback completionBlock, ArrayList<String> items, Context context) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }
    //endregion

    //region dialogs
    public static void displayDialog(String title, String message, String firstButtonTitle, String secondButtonTitle, SQResult firstAction, SQResult secondAction) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayDialog(String title, String firstButtonTitle, String secondButtonTitle, SQResult firstAction, SQResult secondAction, Context context) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayMultiDialog(String title, String message, String firstButtonTitle, String secondButtonTitle, ArrayList<String> inputFieldNames, MultiDialogCallback completionBlock, Context context) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void displayUIDialog(MultiDialogMessage message) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }
    //endregion
}
