/*
 * Sends bookings for pricing and reads back the priced bookings, a grand total and route points in
 * one response. Start wraps the list under "bookings", and parseRecords fills the three fields
 * from the matching keys.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import driver.insoftdev.androidpassenger.model.SimpleCoord;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST price {"bookings": [...]} → the bookings with their BookingCharge, the total and the route points. */
public class SQPostPrice extends ServerQuery
{
    public ArrayList<Booking_Obj> bookings;
    public Double total;
    public ArrayList<SimpleCoord> routePoints;

    public SQPostPrice(Context context)
    {
        super(context, 1);
    }

    public void Start(ArrayList<Booking_Obj> bookings, SQResult callback)
    {
        SetPath("price");
        // The list is copied first, so the body is built from the bookings as they stand at this
        // call.
        SetPostParams(toJSON(Collections.singletonMap("bookings", new ArrayList<Booking_Obj>(bookings))));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        JSONObject result = (JSONObject) records;
        Gson gson = new Gson();
        bookings = gson.fromJson(String.valueOf(result.opt("bookings")), new TypeToken<ArrayList<Booking_Obj>>(){}.getType());
        // optDouble gives NaN when "total" is missing or not numeric.
        total = result.optDouble("total");
        // A missing "route" becomes the text "null", which Gson turns into a null list. A missing
        // "bookings" behaves the same way.
        routePoints = gson.fromJson(String.valueOf(result.opt("route")), new TypeToken<ArrayList<SimpleCoord>>(){}.getType());
    }
}
