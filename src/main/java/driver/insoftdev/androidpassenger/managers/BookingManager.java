package driver.insoftdev.androidpassenger.managers;

import android.location.Location;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.PriceCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;

/**
 * The booking being made: its data, posted ids, chosen payment method and posting state; posts
 * bookings, requests prices, updates statuses and holds the PaymentManager used for paying.
 */
public class BookingManager {
    private static final BookingManager INSTANCE = new BookingManager();
    private static final PaymentManager paymentManager = new PaymentManager();
    private static ArrayList<Booking_Obj> bookingObjects = new ArrayList<Booking_Obj>();

    public Booking_Obj bookingObj;
    public ArrayList<String> currentBookingIDs = new ArrayList<String>();
    public PaymentMethod chosenPaymentMethod;
    public boolean postingInProgress;

    public static BookingManager getInstance() {
        return INSTANCE;
    }

    public static PaymentManager getPaymentManager() {
        return paymentManager;
    }

    public static ArrayList<Booking_Obj> getBookingObjects() {
        // issue: Booking form, price view and quick actions
        return bookingObjects;
    }

    public static String getBookingIDsForBookings(ArrayList<Booking_Obj> bookings) {
        // issue: Book and pay
        return "";
    }

    //region booking data
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        // issue: Booking form, price view and quick actions
        chosenPaymentMethod = paymentMethod;
    }

    public String getCurrentBookingIDsString() {
        // issue: Booking form, price view and quick actions
        return "";
    }

    public void resetAllBookingData() {
        // issue: Booking form, price view and quick actions
    }

    /** The pickup's location, or null without a pickup. */
    public Location getPickupLocation() {
        // issue: Booking form, price view and quick actions
        return null;
    }
    //endregion

    //region server requests
    public void requestPriceForCurrentBookingsWithCompletionBlock(MapCallback completionBlock) {
        // issue: Booking form, price view and quick actions
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public void requestPriceForBookings(ArrayList<Booking_Obj> bookings, PriceCallback completionBlock) {
        // issue: Booking form, price view and quick actions
        completionBlock.onComplete(bookings, null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
    }

    public void postCurrentBookingsWithCompletionBlock(MapCallback completionBlock) {
        // issue: Book and pay
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public void updateBookingsWithIDs(ArrayList<String> bookingIDs, String status, MapCallback completionBlock) {
        // issue: Book and pay
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public void cancelBooking(Booking_Obj bookingObj, StringBlock completionBlock) {
        // issue: Book and pay
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
    }
    //endregion
}
