/*
 * Exercises the bookings history dialog, with a fresh stubs/server per test seeded through direct
 * calls made as anna. open logs in, opens My Bookings from the main menu's popup, waits for the
 * fragment tagged "dialog" and selects a tab. settle then runs the main looper until the fragment
 * reports no request in flight. Rows are counted without the loading footer, identified by the
 * second word of their title, and acted on through each row's popup menu. The tests cover paging,
 * tab switching, refresh, cancelling, rating, details, the pickup notice and payment.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import driver.insoftdev.androidpassenger.MenuActivity;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestServer;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;

import static driver.insoftdev.androidpassenger.TestServer.choose;
import static driver.insoftdev.androidpassenger.TestServer.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryDialogFragmentTest {
    /**
     * The tests alter this body with plain string replacement (cash to paypal, the drop-off
     * latitude), so those substrings must each appear only once in it.
     */
    private static final String BOOKING = "{\"Booking\":{\"id_car_type\":\"1\",\"payment_method\":\"cash\",\"pickup_address\":\"A\","
            + "\"pickup_lat\":\"51.50\",\"pickup_lng\":\"-0.12\",\"dropoff_address\":\"B\",\"dropoff_lat\":\"51.53\",\"dropoff_lng\":\"-0.12\"},"
            + "\"RouteInfo\":{\"points_list\":[]},\"JourneyWaypoint\":[]}";
    /**
     * A per-test rule: each test gets its own server process.
     */
    @Rule
    public final TestServer server = new TestServer();
    private HistoryDialogFragment history;

    /** Posts n bookings as anna; returns the newest id. */
    private String post(int n) throws Exception {
        return post(n, BOOKING);
    }

    /**
     * Sends n copies in a single request; the id of the last record returned is taken as the
     * newest.
     */
    private String post(int n, String booking) throws Exception {
        JSONArray records = server.call("POST", "bookings", "{\"bookings\":[" + String.join(",", Collections.nCopies(n, booking)) + "]}",
                "anna@example.com", "secret1").getJSONArray("records");
        return records.getJSONObject(n - 1).getJSONObject("Booking").getString("id_booking");
    }

    /** Logs in, opens "My bookings" from the main menu and shows the given tab. */
    private void open(int tab) throws Exception {
        // Cleared so that openMenu's start-up logs in again with the saved credentials.
        AccountManager.getInstance().Client = null;   // logs in afresh
        MenuActivity menu = server.openMenu("anna@example.com", "secret1");
        // The menu button is found as the first clickable ImageView under the content view.
        TestServer.find(menu.findViewById(android.R.id.content), ImageView.class, true).performClick();
        choose("My Bookings");
        // The fragment shows up asynchronously, so the lookup is retried until it is there.
        TestServer.idleUntil(() -> (history = (HistoryDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog")) != null);
        settle();
        ((RadioButton) history.mainView.findViewById(tab)).setChecked(true);
        settle();
    }

    /** Runs the looper until no fetch is pending. */
    private void settle() throws Exception {
        // Idling inside the condition runs queued work even when the check would pass at once, so
        // a fetch posted just before is started before requestInProgres is read.
        TestServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return history.mainView != null && !history.requestInProgres;
        });
    }

    private int shown() {
        // The adapter counts the footer view too; with 3 rows and the loading footer it reports 4,
        // and shown returns 3.
        return history.listView.getAdapter().getCount() - history.listView.getFooterViewsCount();
    }

    /** Scrolls the last row to the top, so the loading footer shows and the list asks for the next page. */
    private void page() throws Exception {
        history.listView.setSelection(shown() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    private View row(int i) {
        return history.listView.getAdapter().getView(i, null, history.listView);
    }

    private String id(int i) {
        // Takes the second space-separated word of the row's first child; a title with the words A
        // 12 B gives "12".
        String title = ((TextView) ((LinearLayout) row(i)).getChildAt(0)).getText().toString();
        return title.split(" ")[1];
    }

    private void rowMenu(int i, String title) throws Exception {
        // The click opens the row's popup menu, and choose then picks an item from it by title.
        history.listView.performItemClick(row(i), i, i);
        choose(title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pendingTabPagesByThreeAndStopsAtTheEnd() throws Exception {
        post(7);
        open(R.id.radioButton2);
        // Pages hold three rows, so 7 bookings show as 3, then 6, then 7; one more scroll adds
        // nothing, sets the end flag and removes the footer.
        assertEquals(3, shown());
        page();
        assertEquals(6, shown());
        page();
        assertEquals(7, shown());
        page();
        assertEquals(7, shown());
        assertTrue(history.reachedLimitUnallocated);
        assertEquals(0, history.listView.getFooterViewsCount());
    }

    @Test
    public void switchingTabsKeepsEachTabsRows() throws Exception {
        String newest = post(4);
        open(R.id.radioButton2);
        ((RadioButton) history.mainView.findViewById(R.id.radioButton3)).setChecked(true);
        settle();
        // The done tab's first row is expected to be booking 2, which this test did not post.
        assertEquals("2", id(0));
        int done = shown();
        // Posted while the pending tab is not shown, so switching back should show its cached rows
        // and not this booking.
        String newer = post(1);
        ((RadioButton) history.mainView.findViewById(R.id.radioButton2)).setChecked(true);
        settle();
        assertEquals(3, shown());
        assertEquals(newest, id(0));

        history.refreshButton.performClick();   // the user switches tabs before the refresh answers
        ((RadioButton) history.mainView.findViewById(R.id.radioButton3)).setChecked(true);
        settle();
        // The done tab keeps its own rows although a refresh was started on the pending tab, and
        // the pending tab then comes back headed by the refreshed newest booking.
        assertEquals(done, shown());
        assertEquals("2", id(0));
        ((RadioButton) history.mainView.findViewById(R.id.radioButton2)).setChecked(true);
        settle();
        assertEquals(newer, id(0));
    }

    @Test
    public void keepingTheListAfterANewBookingPagesOnWithoutOverlap() throws Exception {
        post(4);
        open(R.id.radioButton2);
        post(1);   // the server's list shifts by one: the next page repeats the last row shown
        page();
        // The dialog that the shifted page brings up is answered with its negative button; only
        // one row is added without overlap (3 + 1 = 4), and the next page finds the end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(4, shown());
        page();
        assertEquals(4, shown());
        assertTrue(history.reachedLimitUnallocated);
    }

    @Test
    public void refreshReloadsAsManyRowsAsShown() throws Exception {
        post(4);
        open(R.id.radioButton2);
        page();
        assertEquals(4, shown());
        String newest = post(2);
        history.refreshButton.performClick();
        settle();
        // Refresh reloads as many rows as were shown (4), headed by the two new bookings; paging
        // then carries on past them and reaches all 6 pending.
        assertEquals(4, shown());
        assertEquals(newest, id(0));
        page();
        assertEquals(6, shown());
    }

    @Test
    public void cancelMovesBookingToDoneTabAndRefusalWarns() throws Exception {
        String newest = post(2), older = String.valueOf(Integer.parseInt(newest) - 1);
        open(R.id.radioButton2);
        // Cancelled on the server directly, so the row still shows as pending in the app and the
        // app's own cancel of it is refused.
        server.call("PUT", "bookings/status", "{\"ids\":[\"" + older + "\"],\"status\":\"Cancelled\"}", "anna@example.com", "secret1");
        rowMenu(1, "Cancel booking");
        waitForToast("Cancel booking failed\nbooking cannot be cancelled");
        settle();
        rowMenu(0, "Cancel booking");
        waitForToast("Booking canceled");
        settle();
        // With both bookings cancelled the pending tab is empty, and the app-cancelled one heads
        // the done tab.
        assertEquals(0, shown());
        ((RadioButton) history.mainView.findViewById(R.id.radioButton3)).setChecked(true);
        settle();
        assertEquals(newest, id(0));
    }

    @Test
    public void ratingDoneBookingStoresDoubledStars() throws Exception {
        open(R.id.radioButton3);
        // Row 1 of the done tab is expected to be booking 1, the id checked in the stored rating.
        rowMenu(1, "Rate journey");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.driverReviewRatingBar)).setRating(4.5f);
        ((RatingBar) dialog.findViewById(R.id.overallExperienceRatingBar)).setRating(3f);
        // Stars are stored doubled: 4.5 becomes 9.0 for the driver and 3 becomes 6.0 for the
        // service, which the check on the last stored rating confirms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Rating saved");
        JSONArray ratings = server.call("GET", "ratings?id_driver=1", null).getJSONArray("records");
        String last = ratings.getJSONObject(ratings.length() - 1).toString();
        assertTrue(last, last.contains("\"id_booking\":\"1\"") && last.contains("\"driver_rating\":\"9.0\"") && last.contains("\"service_rating\":\"6.0\""));
    }

    @Test
    public void detailsShowTheBookingsFields() throws Exception {
        open(R.id.radioButton3);
        // The values checked come from the server's done booking, not from the BOOKING template.
        rowMenu(1, "Booking details");
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("10 Downing Street, London") && text.contains("Dave Brown") && text.contains("7.59"));
    }

    @Test
    public void readyForPickupReachesTheServer() throws Exception {
        String id = post(1);
        // Allocating through the stub's underscore endpoint puts the booking on the first tab,
        // where the pickup and pay actions are offered.
        server.call("POST", "_bookings/" + id + "/allocate", "{\"id_driver\":\"1\"}");
        open(R.id.radioButton1);
        history.listView.performItemClick(row(0), 0, 0);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // For an allocated booking, Pay is the last item in the row menu.
        assertEquals("Pay", menu.getItem(menu.size() - 1).getTitle().toString());
        choose("Ready for pickup");
        // Success is judged by the mail the server records; after that the dialog is expected to
        // be gone.
        TestServer.idleUntil(() -> server.outbox().toString().contains("ReadyForPickup"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(history.isAdded());
    }

    @Test
    public void readyForPickupRefusalWarns() throws Exception {
        String id = post(1);
        server.call("POST", "_bookings/" + id + "/allocate", "{\"id_driver\":\"1\"}");
        open(R.id.radioButton1);
        // Changing the in-memory password makes the next request fail authentication.
        AccountManager.getInstance().Client.password = "wrong";
        rowMenu(0, "Ready for pickup");
        waitForToast("Cannot send notification\ninvalid credentials");
    }

    @Test
    public void payWithAnotherMethodReachesTheServer() throws Exception {
        String id = post(1, BOOKING.replace("cash", "paypal"));
        server.call("POST", "_bookings/" + id + "/allocate", "{\"id_driver\":\"1\"}");
        open(R.id.radioButton1);
        // With post-booking payments switched off, Pay only shows a toast and no progress dialog
        // stays open.
        AppSettings.getInstance().CSPaymentEnableClientPostBookingPayments = false;
        rowMenu(0, "Pay");
        assertEquals("Payments after booking are disabled", ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        AppSettings.getInstance().CSPaymentEnableClientPostBookingPayments = true;
        rowMenu(0, "Pay");
        // Item 0 of the methods list is Cash.
        shadowOf(TestServer.dialogTitled("Payment Methods")).clickOnItem(0);   // Cash
        waitForToast("Payment method updated");
        assertEquals("cash", server.call("GET", "bookings?ids=" + id, null, "anna@example.com", "secret1")
                .getJSONArray("records").getJSONObject(0).getJSONObject("Booking").getString("payment_method"));
    }

    @Test
    public void payPalIsAskedForTheTotalInCents() throws Exception {
        String id = post(1, BOOKING.replace("51.53", "51.5061"));   // priced 4.02
        server.call("POST", "_bookings/" + id + "/allocate", "{\"id_driver\":\"1\"}");
        open(R.id.radioButton1);
        rowMenu(0, "Pay");
        AlertDialog methods = TestServer.dialogTitled("Payment Methods");
        // PayPal is looked up by its label rather than by position.
        shadowOf(methods).clickOnItem(Arrays.asList(shadowOf(methods).getItems()).indexOf("PayPal"));
        TestServer.dialogTitled("Booking").getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "Are you sure you want to continue?"
        // The amount is read from the payment carried in the intent that starts the PayPal
        // activity.
        PayPalPayment payment = TestServer.started(history.getActivity(), PaymentActivity.class).getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        assertEquals("4.02", payment.toJSONObject().getString("amount"));
    }

    @Test
    public void serverErrorWarnsAndResetsTheTabsOffset() throws Exception {
        post(4);
        open(R.id.radioButton2);
        // The offset equals the rows loaded so far: one page of 3.
        assertEquals(3, history.offsetUnallocated);
        AccountManager.getInstance().Client.password = "wrong";
        page();
        assertEquals("invalid credentials", ShadowToast.getTextOfLatestToast());
        // A failed page load resets the tab's offset to 0 but keeps the 3 rows shown and leaves
        // the end flag unset.
        assertEquals(0, history.offsetUnallocated);
        assertEquals(3, shown());
        assertFalse(history.reachedLimitUnallocated);
    }
}
