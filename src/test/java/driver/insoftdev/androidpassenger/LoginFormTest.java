/*
 * Checks that LoginActivity refuses bad input on its own: each case builds a fresh activity, fills
 * the email and password, clicks login, and expects a given toast and no ProgressDialog, so no
 * login has started.
 */
package driver.insoftdev.androidpassenger;

import android.app.ProgressDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    private void submit(String email, String password, String expectedToast) {
        // setup takes the activity through create, start and resume before its views are used.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_username)).setText(email);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);   // a login would show one at once
    }

    @Test
    public void emptyFieldIsRefused() {
        submit("anna@example.com", "", "All fields are required");
    }

    @Test
    public void malformedEmailIsRefused() {
        submit("anna.example.com", "secret1", "The email address is invalid");
    }
}
