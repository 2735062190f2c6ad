package driver.insoftdev.androidpassenger.model.booking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import driver.insoftdev.androidpassenger.model.Driver;

/** One booking with its parts; each field is named after its type, as in the JSON. */
public class Booking_Obj
{
    public Booking Booking;
    public Payment Payment;
    public BookingCharge BookingCharge;
    public RouteInfo RouteInfo;
    public ArrayList<RouteCheckpoint> JourneyWaypoint;
    public Driver Driver;
    public boolean isTaxiRegimeBooking;

    public boolean hasNoDropoff()
    {
        return Booking == null || isZero(Booking.dropoff_lat) || isZero(Booking.dropoff_lng);
    }

    public Date pickupDate()
    {
        if (Booking == null || Booking.pickup_time == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(Booking.pickup_time);
        } catch (Exception e) {
            return null;
        }
    }

    // empty, "0" (or any zero) and unreadable coordinates count as none
    private static boolean isZero(String coordinate)
    {
        try {
            return Double.parseDouble(coordinate) == 0.0;
        } catch (Exception e) {
            return true;
        }
    }
}
