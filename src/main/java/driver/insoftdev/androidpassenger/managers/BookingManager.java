/*
 * Keeps the booking being built from the form and talks to the server about it. setJourney turns
 * the form's checkpoints into one or two Booking_Obj entries and compares their Gson text with the
 * previous journey to skip unchanged input. When the journey changes and is complete, setJourney
 * asks for a price. priceRequests numbers those requests so only the newest posts its route as a
 * ServerDistance event. postCurrentBookingsWithCompletionBlock sends the current list and
 * overwrites each entry with the server's record by position, collecting the new ids. Status
 * changes and cancellation go through updateBookingsWithIDs.
 */
package driver.insoftdev.androidpassenger.managers;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.PriceCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.SimpleCoord;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.model.booking.Booking;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.booking.RouteInfo;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQPostPrice;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The booking being made: its data, posted ids, chosen payment method and posting state; posts
 * bookings, requests prices, updates statuses and holds the PaymentManager used for paying.
 * bookingObj is the journey described by the booking form; a return journey is a second, reversed
 * booking in getBookingObjects().
 */
public class BookingManager {
    /**
     * Created eagerly; all callers share this one instance through getInstance.
     */
    private static final BookingManager INSTANCE = new BookingManager();
    private static final PaymentManager paymentManager = new PaymentManager();
    /**
     * setJourney replaces this list with a new one rather than mutating it, so a caller holding
     * the old reference keeps the old bookings.
     */
    private static ArrayList<Booking_Obj> bookingObjects = new ArrayList<Booking_Obj>();

    public Booking_Obj bookingObj;
    public ArrayList<String> currentBookingIDs = new ArrayList<String>();
    public PaymentMethod chosenPaymentMethod;
    public boolean postingInProgress;

    private String journey;         // JSON of the current bookings as built from the form
    private int priceRequests;      // numbers the price requests: only the newest one updates the map and price view

    public static BookingManager getInstance() {
        return INSTANCE;
    }

    public static PaymentManager getPaymentManager() {
        return paymentManager;
    }

    public static ArrayList<Booking_Obj> getBookingObjects() {
        return bookingObjects;
    }

    /** The bookings' ids, e.g. "12, 13". */
    public static String getBookingIDsForBookings(ArrayList<Booking_Obj> bookings) {
        // Each booking must have a Booking; the ids are joined in list order.
        ArrayList<String> ids = new ArrayList<String>();
        for (Booking_Obj someBooking : bookings)
            ids.add(someBooking.Booking.id_booking);
        return TextUtils.join(", ", ids);
    }

    //region booking data
    /** Used for the current bookings and kept as the default payment method. */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        chosenPaymentMethod = paymentMethod;
        DefaultsManager.setDefaultPaymentMethod(paymentMethod);
        // Patches the existing bookings in place. The saved journey text still holds the previous
        // method name, so the next setJourney with an unchanged form sees a difference and prices
        // again.
        for (Booking_Obj someBooking : bookingObjects)
            someBooking.Booking.payment_method = paymentMethod.name;
    }

    public String getCurrentBookingIDsString() {
        return TextUtils.join(", ", currentBookingIDs);
    }

    public void resetAllBookingData() {
        // A fresh list, not a clear, so a list handed out earlier is left as it was.
        currentBookingIDs = new ArrayList<String>();
        // Clearing journey first guarantees the setJourney below is not skipped as unchanged, even
        // when the form was already empty.
        journey = null;
        // With no pickup this takes the no-price branch, which posts an empty route.
        setJourney(null, new ArrayList<RouteCheckpoint>(), null, null, null, null);
    }

    /**
     * The journey described by the booking form (null pickup/dropoff = not set). With a return
     * pickup time and a dropoff, the reversed journey is a second booking. A complete journey
     * (pickup, dropoff unless in taxi regime, car type) is priced whenever it changes; an
     * incomplete one clears the route.
     */
    public void setJourney(RouteCheckpoint pickup, ArrayList<RouteCheckpoint> vias, RouteCheckpoint dropoff, String id_car_type, String pickupTime, String returnPickupTime) {
        ArrayList<Booking_Obj> bookings = new ArrayList<Booking_Obj>();
        // The list always holds the outward booking, even when every checkpoint is null.
        bookings.add(newBooking(pickup, vias, dropoff, id_car_type, pickupTime));
        // A return booking needs only a dropoff; with a null pickup it starts at the old dropoff
        // and has no dropoff of its own.
        if (returnPickupTime != null && dropoff != null) {
            // Copied so reversing does not reorder the caller's list; vias A, B become B, A for
            // the way back.
            ArrayList<RouteCheckpoint> returnVias = new ArrayList<RouteCheckpoint>(vias);
            Collections.reverse(returnVias);
            bookings.add(newBooking(dropoff, returnVias, pickup, id_car_type, returnPickupTime));
        }
        // The serialized bookings serve as change detection: identical form input produces
        // identical text and returns early, so no new price request is made.
        String newJourney = new Gson().toJson(bookings);
        if (newJourney.equals(journey))
            return;
        journey = newJourney;
        bookingObjects = bookings;
        // The first entry is always the outward journey.
        bookingObj = bookings.get(0);

        // In taxi regime a dropoff is not required; a car type is needed in every case.
        if (pickup != null && (dropoff != null || AppSettings.getInstance().CSForceTaxiRegime) && id_car_type != null) {
            requestPriceForCurrentBookingsWithCompletionBlock(new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    // Any result other than SQError.NoErr is shown to the user as a warning.
                    if (!errorString.equals(SQError.NoErr))
                        GlobalNotifier.displayWarningMessage(errorString);
                }
            });
        }
        else {
            // Bumping the counter makes any price response still in flight stale, so it cannot
            // draw its route over the cleared one.
            priceRequests++;
            postRoute(new ArrayList<SimpleCoord>());
        }
    }

    private Booking_Obj newBooking(RouteCheckpoint pickup, ArrayList<RouteCheckpoint> vias, RouteCheckpoint dropoff, String id_car_type, String pickupTime) {
        Booking_Obj someBooking = new Booking_Obj();
        someBooking.Booking = new Booking();
        // Without a logged-in client the booking carries no client id.
        someBooking.Booking.id_client = AccountManager.getInstance().Client != null ? AccountManager.getInstance().Client.id_client : null;
        someBooking.Booking.id_car_type = id_car_type;
        Voucher voucher = AccountManager.getInstance().getActiveVoucher();
        someBooking.Booking.id_voucher = voucher != null ? voucher.id_voucher : null;
        // Empty text, not null, when no payment method has been chosen.
        someBooking.Booking.payment_method = chosenPaymentMethod != null ? chosenPaymentMethod.name : "";
        someBooking.Booking.pickup_time = pickupTime;
        someBooking.isTaxiRegimeBooking = AppSettings.getInstance().CSForceTaxiRegime;
        someBooking.RouteInfo = new RouteInfo();
        someBooking.RouteInfo.points_list = new ArrayList<RouteCheckpoint>();
        someBooking.JourneyWaypoint = new ArrayList<RouteCheckpoint>();
        // Checkpoints are added pickup, vias, then dropoff, so points_list follows the route
        // order.
        addCheckpoint(someBooking, pickup, RouteCheckpoint.RouteCheckpointTypePickup);
        for (RouteCheckpoint via : vias)
            addCheckpoint(someBooking, via, RouteCheckpoint.RouteCheckpointTypeVia);
        addCheckpoint(someBooking, dropoff, RouteCheckpoint.RouteCheckpointTypeDropoff);
        return someBooking;
    }

    /**
     * A null checkpoint is skipped, leaving the matching Booking address fields unset.
     */
    private static void addCheckpoint(Booking_Obj someBooking, RouteCheckpoint checkpoint, String type) {
        if (checkpoint == null)
            return;
        // Copies only position and address into a new point, so the booking does not share the
        // form's objects.
        RouteCheckpoint point = new RouteCheckpoint();
        point.lat = checkpoint.lat;
        point.lng = checkpoint.lng;
        point.address = checkpoint.address;
        point.type = type;
        // The index is JourneyWaypoint's size before this point, and only vias are added to it.
        // With two vias, the pickup gets 0, the vias 0 and 1, and the dropoff 2.
        point.index = someBooking.JourneyWaypoint.size();
        someBooking.RouteInfo.points_list.add(point);
        if (type.equals(RouteCheckpoint.RouteCheckpointTypePickup)) {
            someBooking.Booking.pickup_address = point.address;
            someBooking.Booking.pickup_lat = point.lat;
            someBooking.Booking.pickup_lng = point.lng;
        }
        else if (type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff)) {
            someBooking.Booking.dropoff_address = point.address;
            someBooking.Booking.dropoff_lat = point.lat;
            someBooking.Booking.dropoff_lng = point.lng;
        }
        else
            someBooking.JourneyWaypoint.add(point);
    }

    /** The pickup's location, or null without a pickup. */
    public Location getPickupLocation() {
        // Only pickup_lat is checked; pickup_lng is parsed on the assumption that it is set along
        // with it.
        if (bookingObj == null || bookingObj.Booking.pickup_lat == null)
            return null;
        Location location = new Location("pickup");
        location.setLatitude(Double.parseDouble(bookingObj.Booking.pickup_lat));
        location.setLongitude(Double.parseDouble(bookingObj.Booking.pickup_lng));
        return location;
    }
    //endregion

    //region server requests
    /**
     * Prices the current bookings: posts CSBookingManagerStartedPriceRequest, then (for the newest
     * request) the route as a ServerDistance event, empty on failure. Result key "MapKeyTotalPrice".
     */
    public void requestPriceForCurrentBookingsWithCompletionBlock(final MapCallback completionBlock) {
        // Each request takes the next number. If request 5 answers after request 6 has started, 5
        // still reports its price but does not post its route.
        final int request = ++priceRequests;
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerStartedPriceRequest);
        price(bookingObjects, new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object object) {
                // The query is read even on error, so total is whatever the failed query holds.
                SQPostPrice query = (SQPostPrice) object;
                if (request == priceRequests)
                    postRoute(errorString.equals(SQError.NoErr) ? query.routePoints : new ArrayList<SimpleCoord>());
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("MapKeyTotalPrice", query.total);
                completionBlock.onComplete(errorString, result);
            }
        });
    }

    public void requestPriceForBookings(final ArrayList<Booking_Obj> bookings, final PriceCallback completionBlock) {
        price(bookings, new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object object) {
                completionBlock.onComplete(bookings, ((SQPostPrice) object).total, errorString);
            }
        });
    }

    /** POST price; on success each booking gets its BookingCharge. The callback gets the query. */
    private void price(final ArrayList<Booking_Obj> bookings, final ObjectCallback completionBlock) {
        // A new query per call, so overlapping price requests do not share state.
        final SQPostPrice query = new SQPostPrice(AppSettings.getDefaultContext());
        query.Start(bookings, new SQResult() {
            @Override
            public void onComplete() {
                // Charges are copied by position and only on success; the shorter of the two lists
                // bounds the loop.
                if (query.errorString.equals(SQError.NoErr))
                    for (int i = 0; i < bookings.size() && i < query.bookings.size(); i++)
                        bookings.get(i).BookingCharge = query.bookings.get(i).BookingCharge;
                // The callback runs on both success and failure, with the query's error string.
                completionBlock.onComplete(query.errorString, query);
            }
        });
    }

    /**
     * An empty point list tells listeners to clear the drawn route.
     */
    private static void postRoute(ArrayList<SimpleCoord> routePoints) {
        ServerDistance route = new ServerDistance();
        route.routePoints = routePoints;
        EventBus.getDefault().post(route);
    }

    /** POST bookings {"bookings": [...]} with the active voucher; keeps the posted ids, charges and payments, and counts the voucher's uses. */
    public void postCurrentBookingsWithCompletionBlock(final MapCallback completionBlock) {
        // The list is captured now, so if setJourney replaces bookingObjects mid-request, the
        // server's records still land in the bookings that were sent.
        final ArrayList<Booking_Obj> bookings = bookingObjects;
        final Voucher voucher = AccountManager.getInstance().getActiveVoucher();
        // The voucher is reapplied at posting time, since it may have changed after the journey
        // was built.
        for (Booking_Obj someBooking : bookings)
            someBooking.Booking.id_voucher = voucher != null ? voucher.id_voucher : null;
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerPostingStarted);
        final ServerQuery request = new ServerQuery(AppSettings.getDefaultContext(), 1);
        request.SetPath("bookings");
        try {
            // Gson text is reparsed into a JSONArray, so the body nests the bookings as a real
            // array under "bookings".
            request.SetPostParams(new JSONObject().put("bookings", new JSONArray(new Gson().toJson(bookings))));
        } catch (JSONException e) {}
        request.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                // records is null when there is no response body or no "records" array, and then
                // nothing is copied.
                JSONArray records = request.serverResponse == null ? null : request.serverResponse.optJSONArray("records");
                if (request.errorString.equals(SQError.NoErr) && records != null) {
                    ArrayList<Booking_Obj> posted = new Gson().fromJson(records.toString(), new TypeToken<ArrayList<Booking_Obj>>(){}.getType());
                    // Ids are cleared only on success; after a failure the previous ids remain.
                    currentBookingIDs.clear();
                    for (int i = 0; i < bookings.size() && i < posted.size(); i++) {
                        // Server records replace the local Booking, Payment and BookingCharge by
                        // position, giving each booking its server id.
                        bookings.get(i).Booking = posted.get(i).Booking;
                        bookings.get(i).Payment = posted.get(i).Payment;
                        bookings.get(i).BookingCharge = posted.get(i).BookingCharge;
                        currentBookingIDs.add(posted.get(i).Booking.id_booking);
                        // Counted once per posted booking, so a booking with a return journey adds
                        // two uses to the voucher.
                        if (voucher != null)
                            AccountManager.getInstance().incrementUsesForVoucherWithID(voucher.id_voucher, voucher.discount);
                    }
                }
                // Posted whether or not the request succeeded, before the caller's callback runs.
                NotificationCenter.postNotification(NotificationCenter.CSBookingManagerPostingFinished);
                completionBlock.onComplete(request.errorString, null);
            }
        });
        request.Start();
    }

    /** PUT bookings/status {ids, status}. */
    public void updateBookingsWithIDs(ArrayList<String> bookingIDs, String status, final MapCallback completionBlock) {
        final ServerQuery request = new ServerQuery(AppSettings.getDefaultContext(), 2);
        request.SetPath("bookings/status");
        try {
            // The ids are sent as a JSON array together with the single status applied to all of
            // them.
            request.SetPostParams(new JSONObject().put("ids", new JSONArray(bookingIDs)).put("status", status));
        } catch (JSONException e) {}
        request.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                completionBlock.onComplete(request.errorString, null);
            }
        });
        request.Start();
    }

    public void cancelBooking(Booking_Obj bookingObj, final StringBlock completionBlock) {
        // Wraps the one booking's id in a list and passes back only the error string.
        updateBookingsWithIDs(new ArrayList<String>(Collections.singletonList(bookingObj.Booking.id_booking)), CSBookingStatus.Cancelled, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                completionBlock.onComplete(errorString);
            }
        });
    }
    //endregion
}
