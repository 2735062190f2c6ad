/*
 * Walks the app's start-up from LoadingActivity, one activity at a time, against a freshly started
 * stubs/server process, and stops at MenuActivity or LoginActivity. Each screen first gets a
 * second of looper time. Then show prints the visible texts of the window and of any showing
 * dialogs and writes a PNG. Next, the loop polls for the next started intent, pressing every
 * visible positive dialog button as it goes. The class named by that intent is built and set up
 * with the intent itself, so the intent's extras reach it.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): runs stubs/server, starts LoadingActivity as the host does and follows the
 * activities started up to MenuActivity or LoginActivity, printing each screen's visible texts and dialogs and saving
 * a PNG of it in target/screens. A message dialog met on the way is answered with its button, as a user would.
 * With -Demail=... -Dpassword=... those credentials are saved first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Numbers the pictures; it is incremented before use, so files come out as 01, 02 and so on in
     * the order the screens were shown.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        // Started by hand rather than as a rule; the finally block destroys the node process even
        // if a step throws.
        TestServer server = new TestServer().start();
        try {
            Activity activity = server.startApp(System.getProperty("email"), System.getProperty("password"));
            while (true) {
                TestServer.idleFor(1000);
                show(activity);
                if (activity instanceof MenuActivity || activity instanceof LoginActivity)
                    return;
                Intent next = null;
                // Polls for up to 20 seconds, running the looper for 50 ms between tries; dialogs
                // are checked on every pass, so a dialog that holds up navigation gets its
                // positive button pressed.
                for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; TestServer.idleFor(50)) {
                    next = shadowOf(activity).getNextStartedActivity();
                    for (Dialog dialog : ShadowDialog.getShownDialogs())
                        if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).isShown()) {
                            System.out.println("  pressed: " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText());
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        }
                }
                // If no new activity starts within the time limit, the walk ends without failing.
                if (next == null) {
                    System.out.println("(no further screen)");
                    return;
                }
                // Builds whatever class the intent names; asSubclass throws if that class is not
                // an Activity.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts("  ", root);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                printTexts("  dialog: ", dialog.getWindow().getDecorView());
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height from a window that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    private static void printTexts(String prefix, View view) {
        // A hidden view and everything under it are skipped.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, so a hint of Email prints as [Email];
            // password fields print asterisks; a view with neither text nor hint prints nothing.
            String shown = text.getText().length() == 0 ? (text.getHint() != null ? "[" + text.getHint() + "]" : "")
                    : text.getTransformationMethod() instanceof PasswordTransformationMethod ? "********" : text.getText().toString();
            if (!shown.isEmpty())
                System.out.println(prefix + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(prefix, ((ViewGroup) view).getChildAt(i));
    }
}
