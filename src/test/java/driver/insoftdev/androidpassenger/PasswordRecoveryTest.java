/*
 * Drives password recovery against one stubs/server process shared by both tests. Each test opens
 * a fresh LoginActivity, clicks the forgot-password label and answers the "Recover password"
 * prompts through answer. The server's outbox, read over HTTP, is used two ways: to show that no
 * mail was sent, and to pull out the emailed code and then the new password. A direct login call
 * with that password proves it was stored.
 */
package driver.insoftdev.androidpassenger;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Password recovery from LoginActivity's "forgot password?": code request, then the code sets a new password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {
    /**
     * A class rule, so both tests share one server and its outbox; that is why the first test
     * compares mail counts instead of expecting none.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    @Before
    public void forgotPassword() {
        // Has to run before the activity is built, so that its requests go to this server's port.
        server.pointAppAt(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.forgotPasswordLabel).performClick();
    }

    private static void answer(String title, String value) throws Exception {
        // Waits until the latest showing dialog has this title; the first child of its custom view
        // is taken as the input field.
        AlertDialog dialog = TestServer.dialogTitled(title);
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void malformedEmailIsRefusedWithoutARequest() throws Exception {
        // Counted beforehand, since mails sent during the other test may already be in the shared
        // outbox.
        int mails = server.outbox().length();
        answer("Recover password", "ben.example.com");
        TestServer.idleFor(1000);   // a request would answer in the background
        assertEquals("Please enter a valid email address", shadowOf(TestServer.dialogTitled("Failed")).getMessage().toString());
        assertEquals(mails, server.outbox().length());
    }

    @Test
    public void theEmailedCodeSetsAndEmailsANewPassword() throws Exception {
        answer("Recover password", "ben@example.com");
        TestServer.dialogTitled("Success").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONArray outbox = server.outbox();
        // The last mail is the one just sent; stripping every non-digit from its body leaves the
        // code, which is typed into the next "Recover password" prompt.
        answer("Recover password", outbox.getJSONObject(outbox.length() - 1).getString("body").replaceAll("\\D", ""));
        TestServer.dialogTitled("Success");
        outbox = server.outbox();
        JSONObject mail = outbox.getJSONObject(outbox.length() - 1);
        assertEquals("NewPassword", mail.getString("kind"));
        // Keeps the token between "your new password is" and the final full stop; if the body does
        // not match, the whole body is kept and the login below fails.
        String password = mail.getString("body").replaceAll(".*your new password is (\\S+)\\.$", "$1");
        JSONObject body = new JSONObject().put("email", "ben@example.com").put("password", password);
        // The test expects the stub server to answer this login with id_client 2.
        assertEquals("2", server.call("POST", "login", body.toString()).getJSONObject("records").getString("id_client"));
    }
}
