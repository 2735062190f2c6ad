/*
 * Shows a non-cancelable alert with the message and an m:ss countdown that ticks once a second on
 * the main looper. The completion block gets true if the user pressed Cancel and false if the time
 * ran out. close() stops the ticks and dismisses the dialog without reporting, so a caller can end
 * the wait itself.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

/**
 * Timed wait for a driver to accept an auto-dispatched booking: a dialog with the message, a countdown and Cancel;
 * its completion reports whether the user cancelled (false when the time ran out).
 */
public class ADTimedView {
    private String message;
    /**
     * Seconds left; each tick decrements it, so it holds the remaining time for a single showing
     * only.
     */
    private int timeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private Runnable tick;

    public ADTimedView(String message, int timeout) {
        this.message = message;
        this.timeout = timeout;
    }

    public void showWithCompletionBlock(Context context, final BoolBlock completionBlock) {
        dialog = new AlertDialog.Builder(context).setMessage(text()).setCancelable(false)
                .setNegativeButton(LocalizationManager.getLocalizedStringCapitalized(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        close();
                        completionBlock.onComplete(true);
                    }
                }).show();
        tick = new Runnable() {
            @Override
            public void run() {
                // Pre-decrement: with timeout 3 the dialog shows 0:03, then 0:02 and 0:01, and at
                // the third tick timeout reaches 0 and the wait ends as timed out.
                if (--timeout > 0) {
                    dialog.setMessage(text());
                    handler.postDelayed(this, 1000);
                } else {
                    close();
                    completionBlock.onComplete(false);
                }
            }
        };
        handler.postDelayed(tick, 1000);
    }

    /** Ends the wait without calling the completion block. */
    public void close() {
        handler.removeCallbacks(tick);
        if (dialog != null)
            dialog.dismiss();
    }

    private String text() {
        // Minutes and zero-padded seconds, e.g. 75 gives 1:15.
        return message + "\n\n" + String.format("%d:%02d", timeout / 60, timeout % 60);
    }
}
