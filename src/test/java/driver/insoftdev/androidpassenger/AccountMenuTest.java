/*
 * Exercises the menu's account entries under Robolectric against a TestServer rule: each test
 * opens the menu for one account, picks an entry, drives the dialog it shows and checks the toast,
 * the local state in AccountManager or DefaultsManager, and the record the server holds. Widgets
 * are located by child position inside each dialog's view, so layout changes shift these indexes.
 * Background requests are awaited with TestServer's idle and toast helpers, and server state is
 * read back by calling the API directly with the same credentials.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.EncryptionManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.model.Voucher;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static driver.insoftdev.androidpassenger.TestServer.started;
import static driver.insoftdev.androidpassenger.TestServer.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's account entries: profile, vouchers, credit card, terms, settings and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {
    /**
     * An instance rule, so JUnit applies a new TestServer around every test method.
     */
    @Rule
    public final TestServer server = new TestServer();
    private MenuActivity menu;

    @Before
    public void start() throws Exception {
        // Every direct server call below uses this same email and password.
        menu = server.openMenu("anna@example.com", "secret1");
    }

    private void choose(String title) {
        // The menu opens by clicking the ImageView that TestServer.find returns under the content
        // view; TestServer.choose then picks the entry by its title.
        TestServer.find(menu.findViewById(android.R.id.content), ImageView.class, true).performClick();
        TestServer.choose(title);
    }

    private ViewGroup dialogView(String tag) throws Exception {
        Fragment[] fragment = new Fragment[1];
        // Polls until the tagged fragment exists and has a view; the one-element array carries it
        // out of the lambda, whose captured locals must be effectively final.
        TestServer.idleUntil(() -> (fragment[0] = menu.getSupportFragmentManager().findFragmentByTag(tag)) != null && fragment[0].getView() != null);
        return (ViewGroup) ((ViewGroup) fragment[0].getView()).getChildAt(0);   // the support library wraps the view
    }

    private static AlertDialog nextDialog(AlertDialog previous) throws Exception {
        // A dialog only counts once it differs from previous and isn't a ProgressDialog shown
        // while a request runs.
        TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void profileChangeReachesServerAndClient() throws Exception {
        choose("My Profile");
        ViewGroup form = dialogView("myProfileDialog");
        ((EditText) form.getChildAt(2)).setText("ben.at.example.com");
        form.getChildAt(5).performClick();
        waitForToast("The email address is invalid");
        ((EditText) form.getChildAt(2)).setText("ben@example.com");
        form.getChildAt(5).performClick();
        // A well-formed address that another account already uses is refused, and the local client
        // keeps its old email.
        waitForToast("this email is already registered");
        assertEquals("anna@example.com", AccountManager.getInstance().Client.email);

        ((EditText) form.getChildAt(2)).setText("anna@example.com");
        ((EditText) form.getChildAt(3)).setText("+447700900123");
        form.getChildAt(5).performClick();
        waitForToast("Your profile has been updated");
        assertEquals("+447700900123", AccountManager.getInstance().Client.mobile);
        // Logging in directly shows the server stored the new mobile, not only the local client.
        assertEquals("+447700900123", server.call("POST", "login", "{\"email\":\"anna@example.com\",\"password\":\"secret1\"}").getJSONObject("records").getString("mobile"));
    }

    @Test
    public void voucherCodeIsAddedAsPrimaryAndUnknownCodeRefused() throws Exception {
        Voucher own = new Voucher();
        own.id_voucher = "7";
        own.code = "OWN";
        own.status = "1";
        own.discount = "2";
        // The voucher list is seeded before the dialog opens, so OWN is the only candidate for the
        // active voucher.
        DefaultsManager.setVouchers(new ArrayList<>(Collections.singletonList(own)));
        choose("Vouchers");
        ViewGroup form = dialogView("dialog");
        assertEquals("OWN", AccountManager.getInstance().getActiveVoucher().code);   // checkActiveVoucher on opening

        EditText code = (EditText) form.getChildAt(0);
        // An unknown code and a known but invalid one are refused with different toasts.
        for (String[] refused : new String[][]{{"NOPE", "invalid voucher code"}, {"OLD1", "This voucher is not valid"}}) {
            code.setText(refused[0]);
            form.getChildAt(1).performClick();
            waitForToast(refused[1]);
        }
        // Entered in lower case, yet the app reports it as SAVE5 afterwards.
        code.setText("save5");
        form.getChildAt(1).performClick();
        waitForToast("Success");
        assertEquals("SAVE5", AccountManager.getInstance().getActiveVoucher().code);
        ListView list = (ListView) form.getChildAt(2);
        // Row 1 is the new voucher, marked primary, while row 0 stays OWN.
        assertEquals("SAVE5  discount: 5  (primary)", list.getAdapter().getItem(1));

        // Clicking row 0 opens a dialog whose first item makes that voucher primary again.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // make OWN primary again
        assertEquals("OWN", AccountManager.getInstance().getActiveVoucher().code);
    }

    /** The card reader reads this card and the holder's name is typed in; returns the card details dialog that follows. */
    private AlertDialog readCard(CreditCard card) throws Exception {
        // Checks the card reader activity was started, then feeds its result back as if a card had
        // been scanned.
        started(menu, CardIOActivity.class);
        menu.onActivityResult(PaymentManager.ACTIVITY_REQUEST_CARD_IO, Activity.RESULT_OK, new Intent().putExtra("io.card.payment.scanResult", card));
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(nameDialog).getView()).getChildAt(0)).setText("Anna Smith");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The details dialog is the next non-progress dialog after the name dialog.
        return nextDialog(nameDialog);
    }

    @Test
    public void cardIsSavedEncryptedShownRedactedAndDeletedOnlyWithoutActiveBookings() throws Exception {
        choose("Credit Card");
        AlertDialog details = readCard(new CreditCard("4111111111111111", 12, 2030, "123"));
        // The title shows only the last four digits and the expiry.
        assertTrue(((TextView) shadowOf(details).getCustomTitleView()).getText().toString().contains("**** **** **** 1111 12/2030"));
        String stored = server.call("GET", "card_details", null, "anna@example.com", "secret1").getJSONObject("records").getString("card_data");
        // The stored card_data contains neither the number nor the holder's name as plain text.
        assertFalse(stored.contains("4111") || stored.contains("Anna"));

        // A booking made straight through the API, still open, is what blocks deletion below.
        String booking = server.call("POST", "bookings", "{\"bookings\":[{\"Booking\":{\"id_car_type\":\"1\",\"payment_method\":\"cash\",\"pickup_address\":\"A\",\"pickup_lat\":\"51.50\","
                + "\"pickup_lng\":\"-0.12\",\"dropoff_address\":\"B\",\"dropoff_lat\":\"51.53\",\"dropoff_lng\":\"-0.12\"}}]}", "anna@example.com", "secret1")
                .getJSONArray("records").getJSONObject(0).getJSONObject("Booking").getString("id_booking");
        shadowOf(details).clickOnItem(1);   // Delete
        waitForToast("Sorry, you cannot delete the card\nTry again after your bookings are completed");

        // Cancelling that booking lifts the block; choosing the entry again reopens the details
        // dialog.
        server.call("PUT", "bookings/status", "{\"ids\":[\"" + booking + "\"],\"status\":\"Cancelled\"}", "anna@example.com", "secret1");
        choose("Credit Card");
        details = nextDialog(details);
        shadowOf(details).clickOnItem(1);
        // Waits for the local card to be cleared before asking the server, which then answers with
        // a "no card" error.
        TestServer.idleUntil(() -> AccountManager.getInstance().CardDetails == null);
        assertEquals("no card", server.call("GET", "card_details", null, "anna@example.com", "secret1").getString("error"));
    }

    @Test
    public void replacedCardIsStoredWithItsOwnCvv() throws Exception {
        choose("Credit Card");
        shadowOf(readCard(new CreditCard("4111111111111111", 12, 2030, "123"))).clickOnItem(0);   // Replace
        // A second card is read after Replace; decrypting what the server holds must give that
        // card's number and CVV, not the first card's.
        readCard(new CreditCard("5555555555554444", 1, 2031, "987"));
        SCCardDetails stored = new SCCardDetails();
        stored.card_data = server.call("GET", "card_details", null, "anna@example.com", "secret1").getJSONObject("records").getString("card_data");
        CardDetails card = EncryptionManager.decryptCard(stored);
        assertEquals("5555555555554444 987", card.card_number + " " + card.cvc);
    }

    @Test
    public void contactShowsTheCompanyAndCallsIt() throws Exception {
        choose("Contact");
        ViewGroup contact = dialogView("contactDialog");
        assertEquals("Example Cabs", ((TextView) contact.getChildAt(0)).getText().toString());
        assertEquals("dispatch@example.com", ((TextView) contact.getChildAt(2)).getText().toString());
        contact.getChildAt(3).performClick();
        Intent call;
        // Skips other started activities until the ACTION_CALL intent; if none is found, call is
        // null and the next line fails.
        do call = shadowOf(menu).getNextStartedActivity(); while (call != null && !Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:+441234567890", call.getData().toString());
    }

    @Test
    public void termsShowTheServersPage() throws Exception {
        choose("Terms And Conditions");
        WebView page = (WebView) dialogView("simpleWebViewDialog").getChildAt(0);
        // The terms page text is loaded into the web view through loadDataWithBaseURL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Rides are booked with Example Cabs."));
    }

    @Test
    public void spanishIsSpokenAfterLogoutAndLogin() throws Exception {
        choose("Settings");
        // The settings activity is built from the intent the menu started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(menu, SettingsActivity.class)).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Version : 1.0.35", screen.findPreference("preference_key_version").getTitle().toString());
        Preference language = screen.findPreference("preference_key_language");
        language.getOnPreferenceClickListener().onPreferenceClick(language);
        // The fourth item of the language list is the one that stores "es".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("es", DefaultsManager.readStringFromFile("CSAppLanguage"));
        settings.finish();
        ReflectionHelpers.callInstanceMethod(menu, "onResume");   // the menu comes back to the front

        choose("Logout");
        // Logout finishes the menu asynchronously, so this waits for it before checking that the
        // client was cleared.
        TestServer.idleUntil(menu::isFinishing);
        assertNull(AccountManager.getInstance().Client);
        // At least one service connection has been unbound by this point.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(menu, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // After login the menu is rebuilt from the intent the login activity started.
        menu = Robolectric.buildActivity(MenuActivity.class, started(login, MenuActivity.class)).setup().get();
        // The language chosen before logout still applies after logging back in.
        assertEquals("cerrar sesión", LocalizationManager.getLocalizedString(R.string.logout));
    }
}
