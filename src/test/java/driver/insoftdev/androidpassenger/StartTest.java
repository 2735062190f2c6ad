/*
 * Checks where LoadingActivity leads depending on the credentials saved before it starts, against
 * one stubs/server shared by the class. Before each test the logged-in client is cleared and the
 * settings are pointed at the server, so a login from an earlier test cannot carry over.
 */
package driver.insoftdev.androidpassenger;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (LoadingActivity) with no saved user, a valid one and a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @ClassRule
    public static final TestServer server = new TestServer();

    @Before
    public void signedOut() {
        AccountManager.getInstance().Client = null;
        server.pointAppAt(RuntimeEnvironment.getApplication());
    }

    @Test
    public void noSavedUserReachesLogin() throws Exception {
        TestServer.started(Robolectric.buildActivity(LoadingActivity.class).setup().get(), LoginActivity.class);
    }

    @Test
    public void savedValidUserReachesMenu() throws Exception {
        server.openMenu("anna@example.com", "secret1");
        assertTrue(AccountManager.getInstance().isLogged());
    }

    @Test
    public void savedWrongPasswordShowsLoginFailedThenLogin() throws Exception {
        // Saved before the activity is built, so that the activity's start-up login uses this
        // wrong password.
        DefaultsManager.saveUser("anna@example.com", "nope");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog failed = TestServer.dialogTitled("Login failed");
        assertEquals("wrong email or password", shadowOf(failed).getMessage().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the dialog has been answered, the next started intent must name LoginActivity.
        TestServer.started(loading, LoginActivity.class);
    }
}
