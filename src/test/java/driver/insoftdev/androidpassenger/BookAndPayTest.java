/*
 * Plays whole booking and payment flows through the menu activity under Robolectric, with
 * BookingFormTest's Gazetteer shadow installed and one TestServer shared by the class. Each test
 * goes through book(), which picks a payment method in the quick actions, types the places and
 * presses Book once the price is quoted, then answers the confirmation, payment and failure
 * dialogs and checks the booking's status, method and payment status on the server. Because the
 * server outlives each test, tests that change its settings restore them in a finally block, and
 * closeMenu destroys each test's menu so it stops reacting during later tests.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.EncryptionManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.model.CardDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingFormTest.Gazetteer.class)
public class BookAndPayTest {
    /**
     * A class rule: one server for all tests, so bookings and settings one test leaves behind are
     * visible to the next.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    MenuActivity menu;

    @After
    public void closeMenu() {   // its views and receivers stop listening
        // Nothing to close when the test failed before book() opened a menu.
        if (menu == null) return;
        menu.getWindowManager().removeViewImmediate(menu.getWindow().getDecorView());
        menu.onDestroy();
    }

    /** As anna: picks the payment method in the quick actions, sets the journey in the form and presses Book. */
    void book(String method, String price, String... places) throws Exception {
        menu = server.openMenu("anna@example.com", "secret1");
        String[] details = {null};
        // Waits until the payment details callback delivers a non-null value before the quick
        // actions are opened.
        AppSettings.getInstance().getPaymentDetails(error -> details[0] = error);
        TestServer.idleUntil(() -> details[0] != null);
        menu.quickActionsButton.performClick();
        TestServer.choose("Payment Method");
        // Clicks the item whose label equals method.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf(method));
        LinearLayout form = (LinearLayout) menu.bookingForm.linearFormLayout;
        for (int i = 0; i < places.length; i++) {
            ((EditText) form.getChildAt(i)).setText(places[i]);
            ((EditText) form.getChildAt(i)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        LinearLayout priceView = (LinearLayout) menu.bookingPriceView.viewLayout;
        // Book, the price view's third child, is pressed only after this exact total appears.
        TestServer.idleUntil(() -> ((TextView) priceView.getChildAt(0)).getText().toString().equals("Total price is " + price));
        priceView.getChildAt(2).performClick();
    }

    void book(String method) throws Exception {
        // The two-place journey used by most tests, quoted at 7.69.
        book(method, "7.69", "Kings Cross", "Waterloo");
    }

    /** Waits for the latest dialog to show this text in its title, message or items. */
    static AlertDialog dialogWith(String text) throws Exception {
        TestServer.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Title, message and item labels are joined so one contains check covers all three.
            return dialog != null && dialog.isShowing() && (shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage() + "\n"
                    + (dialog.getListView() == null ? "" : Arrays.toString(shadowOf(dialog).getItems()))).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static JSONObject serverBooking(String id) throws Exception {
        // The first record of a GET by id, read with the same account.
        return server.call("GET", "bookings?ids=" + id, null, "anna@example.com", "secret1").getJSONArray("records").getJSONObject(0);
    }

    /** The id of the booking being made, once the server has answered its post. */
    static String postedID() throws Exception {
        // Polls the booking object held by BookingManager until its id_booking appears.
        TestServer.idleUntil(() -> BookingManager.getInstance().bookingObj.Booking.id_booking != null);
        return BookingManager.getInstance().bookingObj.Booking.id_booking;
    }

    /** The user leaves the activity started for this request without a result; returns its intent. */
    Intent cancelActivity(int requestCode) throws Exception {
        ShadowActivity.IntentForResult[] started = {null};
        // Skips started-for-result activities until one with this request code, then returns
        // RESULT_CANCELED with no data to the menu.
        TestServer.idleUntil(() -> (started[0] = shadowOf(menu).getNextStartedActivityForResult()) != null && started[0].requestCode == requestCode);
        shadowOf(menu).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        return started[0].intent;
    }

    @Test
    public void cashBookingThanksWithReferenceAndStaysPending() throws Exception {
        book("Cash");
        String message = shadowOf(dialogWith("Thank you for booking with Example Cabs")).getMessage().toString();
        // The reference in the thanks message is the id used to fetch the booking from the server.
        Matcher reference = Pattern.compile("Your booking reference number: (\\d+)").matcher(message);
        assertTrue(reference.find());
        JSONObject posted = serverBooking(reference.group(1));
        // The pickup time must be shown exactly as the app formats the server's pickup_time.
        assertTrue(message.contains("Pickup from: Kings Cross\nPickup date and time: "
                + Utilities.getPrettyTimeStringFromDate(posted.getJSONObject("Booking").getString("pickup_time"))));
        // A new cash booking stays unallocated with its payment pending.
        assertEquals("Unallocated", posted.getJSONObject("Booking").getString("status"));
        assertEquals("Pending", posted.getJSONObject("Payment").getString("payment_status"));
    }

    @Test
    public void cancelAtThePriceConfirmationPostsNothing() throws Exception {
        // Counts the account's bookings before and after, so any post would show as a change.
        int before = server.call("GET", "bookings", null, "anna@example.com", "secret1").getJSONArray("records").length();
        book("PayPal");
        dialogWith("Total price is 7.69. Are you sure you want to continue").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestServer.waitForToast("You canceled the booking process");
        TestServer.idleFor(1000);   // a post would go in the background
        assertEquals(before, server.call("GET", "bookings", null, "anna@example.com", "secret1").getJSONArray("records").length());
    }

    @Test
    public void failedBraintreePaymentCancelledInThePickerCancelsTheBooking() throws Exception {
        book("Credit card");
        dialogWith("Are you sure you want to continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String id = postedID();
        cancelActivity(PaymentManager.ACTIVITY_REQUEST_CARD_IO);   // card.io: the user leaves without a card
        // Item 2 of the failure dialog cancels the booking, as the next dialog and the server
        // status confirm.
        shadowOf(dialogWith("Change payment method")).clickOnItem(2);
        dialogWith("Your booking has been canceled");
        assertEquals("Cancelled", serverBooking(id).getJSONObject("Booking").getString("status"));
    }

    @Test
    public void cancelledPayPalPaymentIsPaidInCashInstead() throws Exception {
        book("PayPal");
        dialogWith("Are you sure you want to continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String id = postedID();
        // The activity launched for the payment request must be the PayPal SDK's PaymentActivity.
        assertEquals(PaymentActivity.class.getName(), cancelActivity(PaymentManager.ACTIVITY_REQUEST_PAYPAL).getComponent().getClassName());
        // Item 1 leads to the method list, whose item 0 turns out to be cash per the assertions
        // below.
        shadowOf(dialogWith("Change payment method")).clickOnItem(1);
        shadowOf(dialogWith("Payment Methods")).clickOnItem(0);
        dialogWith("Thank you for booking");
        assertEquals("cash", serverBooking(id).getJSONObject("Booking").getString("payment_method"));
        assertEquals("Pending", serverBooking(id).getJSONObject("Payment").getString("payment_status"));
    }

    @Test
    public void priceFailureAfterChangingTheMethodFailsThePayment() throws Exception {
        book("PayPal");
        dialogWith("Are you sure you want to continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        postedID();
        cancelActivity(PaymentManager.ACTIVITY_REQUEST_PAYPAL);
        shadowOf(dialogWith("Change payment method")).clickOnItem(1);
        AlertDialog methods = dialogWith("Payment Methods");
        // The stored server URL is changed before cash is chosen, so the requests that follow
        // can't reach the test server and cancelling fails.
        DefaultsManager.writeStringToFile("http://localhost:1/", "CSServerURL");   // the connection is lost
        shadowOf(methods).clickOnItem(0);
        dialogWith("Your booking could not be canceled");
    }

    @Test
    public void driverAcceptingTheADBookingClosesTheTimerAndStartsPayment() throws Exception {
        // Turns ad_rule on for this test only; the finally block turns it off again.
        server.settings("{\"ad_rule\": {\"enabled\": true}}");
        try {
            book("Cash");
            // The timer dialog opens showing 0:30.
            AlertDialog timer = dialogWith("Finding you a cab now\n\n0:30");
            // Allocates driver 1 to the posted booking through the test server.
            server.call("POST", "_bookings/" + postedID() + "/allocate", "{\"id_driver\": \"1\"}");
            // Moves the main looper's clock three seconds so scheduled main-thread work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The message opens with the allocated driver's line.
            assertTrue(shadowOf(dialogWith("Thank you for booking")).getMessage().toString().startsWith("Driver: Dave Brown (allocated)\n\n"));
            // The timer dialog must be closed once the driver is allocated.
            assertFalse(timer.isShowing());
        } finally {
            server.settings("{\"ad_rule\": {\"enabled\": false}}");
        }
    }

    @Test
    public void noDriverInTimeCancelsTheBookingWhenTheCompanyAsks() throws Exception {
        // Turns ad_rule on with a short acceptJobTimeout and asks for bookings without a driver to
        // be cancelled.
        server.settings("{\"ad_rule\": {\"enabled\": true, \"rules\": {\"acceptJobTimeout\": 2}}, \"CSADCancelNoDriverBookings\": true}");
        try {
            book("Cash");
            String id = postedID();
            // Three seconds of looper time pass the 2-second timeout, enough for the app to give
            // up and cancel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestServer.waitForToast("We could not find a driver\nYour booking has been canceled");
            assertEquals("Cancelled", serverBooking(id).getJSONObject("Booking").getString("status"));
        } finally {
            // Restores the values the other tests expect: ad_rule off, timeout 30, cancel flag
            // off.
            server.settings("{\"ad_rule\": {\"enabled\": false, \"rules\": {\"acceptJobTimeout\": 30}}, \"CSADCancelNoDriverBookings\": false}");
        }
    }

    @Test
    public void taxiRegimeRefusesWithoutCashOrWithoutCard() throws Exception {
        // The current payment_details are saved so the finally block can put them back.
        JSONObject before = server.call("GET", "payment_details", null).getJSONObject("records");
        // Taxi regime with only two non-cash methods enabled.
        server.settings("{\"CSForceTaxiRegime\": true, \"payment_details\": {\"methods\": [{\"name\": \"braintree\", \"friendly_name\": \"Credit card\", \"enabled\": true}, "
                + "{\"name\": \"paypal\", \"friendly_name\": \"PayPal\", \"enabled\": true}]}}");
        try {
            // One place only, quoted at 3.00.
            book("PayPal", "3.00", "Kings Cross");
            TestServer.waitForToast("Cannot continue the booking, payment is disabled");
            // The first menu is destroyed before a second one is opened for the next attempt.
            closeMenu();
            book("Credit card", "3.00", "Kings Cross");
            TestServer.waitForToast("A credit card is required for this payment method");
        } finally {
            server.settings("{\"CSForceTaxiRegime\": false, \"payment_details\": " + before + "}");
        }
    }

    @Test
    public void declinedInstapagoPaymentAsksHolderNameAndIdAndRetries() throws Exception {
        server.settings("{}");   // the card key
        CardDetails card = new CardDetails();
        card.card_number = "4111111111111111";
        card.expiry_month = "12";
        card.expiry_year = "2030";
        // A card is encrypted with the app's own EncryptionManager and stored directly for the
        // account; its id is kept for cleanup.
        String id = server.call("POST", "card_details", "{\"card_data\": \"" + EncryptionManager.encryptCard(card).card_data + "\"}",
                "anna@example.com", "secret1").getJSONObject("records").getString("id_card");
        try {
            book("Instapago");
            dialogWith("Are you sure you want to continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            for (int run = 0; run < 2; run++) {   // the payment, then its retry
                shadowOf(dialogWith("Replace")).clickOnItem(1);   // use the stored card
                for (String asked : new String[]{"Enter card holder name", "Enter card holder ID"}) {
                    AlertDialog input = dialogWith(asked);
                    ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).setText("V-1234");
                    input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                AlertDialog failed = dialogWith("Change payment method");
                // Each run's failure dialog must end its title with "payment declined".
                assertTrue(((TextView) shadowOf(failed).getCustomTitleView()).getText().toString().endsWith("payment declined"));
                shadowOf(failed).clickOnItem(run == 0 ? 0 : 2);   // Retry, then Cancel
            }
            dialogWith("Your booking has been canceled");
        } finally {
            // Removes the card from the server and from AccountManager so later tests start
            // without one.
            server.call("DELETE", "card_details/" + id, null, "anna@example.com", "secret1");
            AccountManager.getInstance().CardDetails = null;
        }
    }

    @Test
    public void automaticCreditLeavesTheCardPaymentPendingWithoutReadingACard() throws Exception {
        server.settings("{\"payment_details\": {\"CSPaymentAutomaticCredit\": true}}");
        try {
            book("Credit card");
            dialogWith("Are you sure you want to continue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Matcher id = Pattern.compile("reference number: (\\d+)").matcher(shadowOf(dialogWith("Thank you for booking")).getMessage());
            assertTrue(id.find());
            // Drains every started-for-result activity; none may carry the card reader's request
            // code.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(menu).getNextStartedActivityForResult()) != null; )
                assertNotEquals(PaymentManager.ACTIVITY_REQUEST_CARD_IO, started.requestCode);   // no card is read
            // The booking keeps its card method and a pending payment.
            assertEquals("braintree", serverBooking(id.group(1)).getJSONObject("Booking").getString("payment_method"));
            assertEquals("Pending", serverBooking(id.group(1)).getJSONObject("Payment").getString("payment_status"));
        } finally {
            server.settings("{\"payment_details\": {\"CSPaymentAutomaticCredit\": false}}");
        }
    }
}
