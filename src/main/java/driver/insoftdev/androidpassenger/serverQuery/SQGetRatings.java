/*
 * Fetches a driver's ratings by driver ID. parseRecords turns the records text into DriverRating
 * objects, the list type that Driver.setRatings holds.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.model.DriverRating;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET ratings?id_driver= → the driver's ratings. */
public class SQGetRatings extends ServerQuery
{
    public ArrayList<DriverRating> ratings;

    public SQGetRatings(Context context)
    {
        super(context, 0);
    }

    public void Start(String id_driver, SQResult callback)
    {
        // The ID is URI-encoded as a query value, so an "&" in it cannot start a new parameter.
        SetPath("ratings?id_driver=" + Uri.encode(id_driver));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // An empty JSON array gives an empty list, while the literal text null gives a null list.
        ratings = new Gson().fromJson(String.valueOf(records), new TypeToken<ArrayList<DriverRating>>(){}.getType());
    }
}
