/*
 * Builds a bookings query filtered by an ID list or a status list, runs it through ServerQuery and
 * parses the returned records into a Booking_Obj list. All three public entry points funnel into
 * fetch, which sets the path and the callback before Start.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET bookings?id_client=&ids= or &statuses= (comma-joined), with &offset=&count= for a page; count 0 = all. */
public class SQGetBookings extends ServerQuery
{
    public ArrayList<Booking_Obj> bookings;

    public SQGetBookings(Context context)
    {
        super(context, 0);
    }

    /**
     * Fetching by IDs passes a count of 0, so it never pages and returns every match.
     */
    public void StartFetchingBookingsWithIDs(String id_client, ArrayList<String> bookingIDs, SQResult callback)
    {
        fetch(id_client, "ids", bookingIDs, 0, 0, callback);
    }

    public void StartFetchingBookingsWithStatuses(String id_client, ArrayList statuses, SQResult callback)
    {
        StartFetchingBookingsWithStatuses(id_client, statuses, 0, 0, callback);
    }

    public void StartFetchingBookingsWithStatuses(String id_client, ArrayList statuses, int offset, int count, SQResult callback)
    {
        fetch(id_client, "statuses", statuses, offset, count, callback);
    }

    private void fetch(String id_client, String key, ArrayList values, int offset, int count, SQResult callback)
    {
        // Comma is passed as an allowed character, so the joined list keeps its separators. Client
        // "7" with [Done, Cancelled] gives "bookings?id_client=7&statuses=Done,Cancelled", and an
        // empty list gives "statuses=".
        String path = "bookings?id_client=" + Uri.encode(id_client) + "&" + key + "=" + Uri.encode(TextUtils.join(",", values), ",");
        // Paging is added only when count is above zero, and an offset without a count is ignored.
        // Offset 40 with count 20 appends "&offset=40&count=20".
        if (count > 0)
            path += "&offset=" + offset + "&count=" + count;
        SetPath(path);
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        bookings = new Gson().fromJson(String.valueOf(records), new TypeToken<ArrayList<Booking_Obj>>(){}.getType());
    }
}
