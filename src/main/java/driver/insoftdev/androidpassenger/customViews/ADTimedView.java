package driver.insoftdev.androidpassenger.customViews;

import android.content.Context;

import driver.insoftdev.androidpassenger.interfaces.BoolBlock;

/**
 * Timed wait for a driver to accept an auto-dispatched booking; its completion reports whether
 * the user cancelled.
 */
public class ADTimedView {
    private String message;
    private int timeout;

    public ADTimedView(String message, int timeout) {
        this.message = message;
        this.timeout = timeout;
    }

    public void showWithCompletionBlock(Context context, BoolBlock completionBlock) {
        // issue: Book and pay
    }

    public void close() {
        // issue: Book and pay
    }
}
