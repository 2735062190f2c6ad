/*
 * Drives the booking form inside MenuActivity against the shared test server: it types addresses,
 * long-presses the map, picks quick actions and posts notifications, then checks the price label,
 * the map's markers and polylines, and BookingManager's booking state. The Gazetteer shadow stands
 * in for geocoding, so only its three fixed places resolve, and any other name gives an empty
 * list, which the form reports in a not-found toast. Each test stores its own opened menu in the
 * menu field, and closeMenu removes that window afterwards. The helpers find form fields and the
 * price label by child index, so they depend on the order of those views.
 */
package driver.insoftdev.androidpassenger;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.model.booking.Booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering Gazetteer for the whole class means every Geocoder call the app makes during these
 * tests goes to its two methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingFormTest.Gazetteer.class)
public class BookingFormTest {
    /**
     * One server serves the whole class, so a test that changes server settings restores them in a
     * finally block and later tests still see the defaults.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    MenuActivity menu;

    /** A geocoder that knows three London places. */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /**
         * Lookups need an exact, case-sensitive key, so a name such as "kings cross" finds
         * nothing.
         */
        static final Map<String, double[]> PLACES = Map.of("Kings Cross", new double[]{51.5308, -0.1238},
                "Waterloo", new double[]{51.5033, -0.1145}, "Euston", new double[]{51.5282, -0.1337});

        static List<Address> found(String name, double[] at) {
            List<Address> result = new ArrayList<>();
            if (at == null) return result;
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, name);
            address.setLatitude(at[0]);
            address.setLongitude(at[1]);
            result.add(address);
            return result;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The max argument is ignored, since a name maps to at most one place.
            return found(name, PLACES.get(name));
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse lookup needs exact double equality, so a long press at 51.5033, -0.1145
            // resolves to Waterloo, while a point off by any amount returns an empty list.
            for (Map.Entry<String, double[]> place : PLACES.entrySet())
                if (place.getValue()[0] == lat && place.getValue()[1] == lng) return found(place.getKey(), place.getValue());
            return new ArrayList<>();
        }
    }

    @After
    public void closeMenu() {   // as the window goes, the form and price view stop listening
        // The field is null when a test failed before openMenu returned. Removing the decor view
        // at once detaches the window before the next test opens a new menu.
        if (menu != null) menu.getWindowManager().removeViewImmediate(menu.getWindow().getDecorView());
    }

    LinearLayout form() {
        // Child 0 is the pickup entry and child 1 the next one: the dropoff at first, and the via
        // entry once Add Via has run, which is why type(1, "Euston") later fills waypoint 0.
        return (LinearLayout) menu.bookingForm.linearFormLayout;
    }

    TextView priceLabel() {
        // Child 0 of the price view is the total label, and child 1 is the return-journey control
        // that viaAndReturnChangeThePrice clicks.
        return (TextView) ((LinearLayout) menu.bookingPriceView.viewLayout).getChildAt(0);
    }

    void type(int entry, String text) {
        EditText field = (EditText) form().getChildAt(entry);
        field.setText(text);
        // Firing the done action after setText is how the test submits the entry, as a user would
        // by pressing done on the keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    void waitForPrice(String price) throws Exception {
        // The whole label text must match, so the price is given with two decimals, as in "7.69".
        // The hidden flag is checked only after that text has appeared.
        TestServer.idleUntil(() -> priceLabel().getText().toString().equals("Total price is " + price));
        assertFalse(menu.bookingPriceView.isHidden);
    }

    void quickAction(String title) {
        menu.quickActionsButton.performClick();
        TestServer.choose(title);
    }

    @Test
    public void pickupAndDropoffGivePriceAndRoute() throws Exception {
        menu = server.openMenu("anna@example.com", "secret1");
        GoogleMap map = TestServer.find(menu.getWindow().getDecorView(), MapView.class, false).getMap();
        type(0, "Atlantis");
        TestServer.waitForToast("Address not found: Atlantis");

        type(0, "Kings Cross");   // typed: sent to the map
        // The pickup marker's latitude is compared exactly with Gazetteer's 51.5308, so the pin
        // must carry the geocoded coordinate unchanged.
        TestServer.idleUntil(() -> map.getMarkers().stream().anyMatch(m -> m.getTitle().equals("Pickup") && m.getPosition().latitude == 51.5308));
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.5033, -0.1145));   // set on the map: shown in the form
        // Item 1 of the long-press picker is Dropoff, since its items run Pickup, Dropoff, Via.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestServer.idleUntil(() -> ((EditText) form().getChildAt(1)).getText().toString().equals("Waterloo"));

        waitForPrice("7.69");   // 3 + 1.5 per km over 3.12 km
        assertEquals(1, map.getPolylines().size());
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void viaAndReturnChangeThePrice() throws Exception {
        menu = server.openMenu("anna@example.com", "secret1");
        type(0, "Kings Cross");
        type(1, "Waterloo");
        waitForPrice("7.69");

        quickAction("Add Via");
        type(1, "Euston");
        // Each step's price comes from the whole journey: the via through Euston raises 7.69 to
        // 8.72, and the return leg then doubles it to 17.44.
        waitForPrice("8.72");
        assertEquals("Euston", BookingManager.getInstance().bookingObj.JourneyWaypoint.get(0).address);

        ((LinearLayout) menu.bookingPriceView.viewLayout).getChildAt(1).performClick();   // return journey
        waitForPrice("17.44");
        // The return journey is the second booking object, and its pickup and dropoff are the
        // first journey's swapped.
        Booking back = BookingManager.getBookingObjects().get(1).Booking;
        assertEquals("Waterloo", back.pickup_address);
        assertEquals("Kings Cross", back.dropoff_address);

        // Removing the return and then the via walks the total back from 17.44 through 8.72 to
        // 7.69.
        quickAction("Remove Return Journey");
        waitForPrice("8.72");
        quickAction("Remove Via");
        waitForPrice("7.69");
    }

    @Test
    public void paymentMethodPickerSetsTheChosenMethod() throws Exception {
        menu = server.openMenu("anna@example.com", "secret1");
        TestServer.idleUntil(() -> PaymentManager.getPaymentMethods() != null);   // the form loads the payment details

        quickAction("Payment Method");
        // Item 2 of the picker is the PayPal entry. The choice is checked in three places: the
        // manager's chosen method, the saved default and the booking itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("paypal", BookingManager.getInstance().chosenPaymentMethod.name);
        assertEquals("paypal", DefaultsManager.getDefaultPaymentMethod().name);
        assertEquals("paypal", BookingManager.getInstance().bookingObj.Booking.payment_method);
    }

    @Test
    public void formHidesDuringMapDrag() throws Exception {
        menu = server.openMenu("anna@example.com", "secret1");
        NotificationCenter.postNotification(NotificationCenter.CSMapManagerUserInteractionStarted);
        // Idling the main looper for a second runs the work posted within that time, so the hide
        // has taken effect before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, form().getVisibility());
        assertFalse(menu.quickActionsButton.isEnabled());

        NotificationCenter.postNotification(NotificationCenter.CSMapManagerUserInteractionEnded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, form().getVisibility());
        // An alpha of exactly 1 shows that the form has come fully back, not just been made
        // visible.
        assertEquals(1f, form().getAlpha(), 0f);
    }

    @Test
    public void taxiRegimeAsksForNoDropoff() throws Exception {
        // The taxi-regime setting is changed on the shared server, so the finally block turns it
        // off again for later tests.
        server.settings("{\"CSForceTaxiRegime\": true}");
        try {
            menu = server.openMenu("anna@example.com", "secret1");
            // In taxi regime the second child is no longer an EditText, so there is no dropoff
            // entry to type into.
            assertFalse(form().getChildAt(1) instanceof EditText);
            assertEquals(View.GONE, ((LinearLayout) menu.bookingPriceView.viewLayout).getChildAt(1).getVisibility());   // no return
            type(0, "Kings Cross");
            waitForPrice("3.00");   // the base price: no distance without a dropoff
            assertTrue(BookingManager.getInstance().bookingObj.isTaxiRegimeBooking);
        } finally {
            server.settings("{\"CSForceTaxiRegime\": false}");
        }
    }
}
