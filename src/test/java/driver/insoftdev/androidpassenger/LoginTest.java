/*
 * Drives LoginActivity against the shared test server: a successful login that opens MenuActivity
 * and saves the user, a wrong password, the company-code dialog when CSGeneric is set, a required
 * credit card that is cancelled, and registration. It also checks that a failed car-type fetch
 * caches nothing and that logout still clears the client. Tests that change the static flag or
 * server settings restore them in finally.
 */
package driver.insoftdev.androidpassenger;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, company code, the login-requires-card branch and registration, through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @ClassRule
    public static final TestServer server = new TestServer();
    LoginActivity login;

    @Before
    public void openLogin() {
        // Clearing the current client and pointing the app at the server before building the
        // activity makes each test start logged out.
        AccountManager.getInstance().Client = null;
        server.pointAppAt(RuntimeEnvironment.getApplication());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginStartsMenuAndSavesUser() throws Exception {
        submit("anna@example.com", "secret1");
        TestServer.started(login, MenuActivity.class);
        assertEquals("anna@example.com", DefaultsManager.getClientUsername());
        assertEquals("secret1", DefaultsManager.getClientPassword());

        AccountManager account = AccountManager.getInstance();   // a failed car-type fetch caches nothing, and logout still works
        account.carTypes = null;
        account.Client.password = "wrong";
        String[] error = {null};
        // The wrong password on the stored client makes the server refuse, so the callback
        // receives the server's "invalid credentials" text.
        account.getCarTypes(account.Client, (e, types) -> error[0] = e);
        TestServer.idleUntil(() -> error[0] != null);
        assertEquals("invalid credentials", error[0]);
        assertNull(account.carTypes);
        account.logoutClient();
        assertNull(account.Client);
    }

    @Test
    public void wrongPasswordShowsServerTextAndClearsPassword() throws Exception {
        submit("anna@example.com", "nope");
        assertEquals("wrong email or password", shadowOf(TestServer.dialogTitled("Login failed")).getMessage().toString());
        // After the failure the password field is emptied, while the email stays as typed.
        assertEquals("", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
    }

    @Test
    public void withoutCompanyCodeTheCodeDialogAsksAndTheSavedCodeIsUsed() throws Exception {
        // CSGeneric is a static flag, so the finally block resets it even when an assertion fails.
        Config.CSGeneric = true;
        try {
            submit("anna@example.com", "secret1");
            assertEquals("Please enter your company code first", ShadowToast.getTextOfLatestToast());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.apiID)).setText(TestServer.COMPANY);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the dialog's button before login is
            // tried again.
            shadowOf(Looper.getMainLooper()).idle();
            login.findViewById(R.id.btn_login).performClick();
            TestServer.started(login, MenuActivity.class);
        } finally {
            Config.CSGeneric = false;
        }
    }

    @Test
    public void cancellingTheRequiredCardFailsTheLogin() throws Exception {
        // The card requirement is set on the shared server and turned off again in finally.
        server.call("POST", "_settings", "{\"CSLoginRequiresCreditCard\": true}");
        try {
            submit("anna@example.com", "secret1");
            TestServer.dialogTitled("Credit card").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals("Credit card details are required", shadowOf(TestServer.dialogTitled("Login failed")).getMessage().toString());
        } finally {
            server.call("POST", "_settings", "{\"CSLoginRequiresCreditCard\": false}");
        }
    }

    @Test
    public void registrationCreatesTheAccountSendsTheWelcomeEmailAndLogsIn() throws Exception {
        login.findViewById(R.id.btn_register).performClick();
        AlertDialog form = TestServer.dialogTitled("Register");
        // The values follow the order of the register form's children: first name, last name,
        // email, phone and password.
        String[] values = {"Cleo", "Park", "cleo@example.com", "+447700900003", "secret3"};
        for (int i = 0; i < values.length; i++)
            ((EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(i)).setText(values[i]);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.started(login, MenuActivity.class);
        assertEquals("Cleo", AccountManager.getInstance().Client.first_name);
        JSONArray outbox = server.outbox();
        // Only the last outbox entry is checked, and the whole outbox becomes the failure message,
        // so a mismatch shows what was sent.
        assertTrue(outbox.toString(), outbox.getJSONObject(outbox.length() - 1).getString("kind").equals("EmailNewClient")
                && outbox.getJSONObject(outbox.length() - 1).getString("to").equals("cleo@example.com"));
    }
}
