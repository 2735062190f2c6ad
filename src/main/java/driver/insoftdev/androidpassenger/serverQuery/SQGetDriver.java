/*
 * Fetches one driver by ID and parses the record into a Driver, including the active car and
 * ratings when the JSON has them.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET drivers/<id> → the driver. */
public class SQGetDriver extends ServerQuery
{
    public Driver driver;

    public SQGetDriver(Context context)
    {
        super(context, 0);
    }

    public void Start(String id_driver, SQResult callback)
    {
        // URI-encoding keeps the driver ID a single path segment.
        SetPath("drivers/" + Uri.encode(id_driver));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Keys missing from the JSON leave the matching Driver fields null.
        driver = new Gson().fromJson(String.valueOf(records), Driver.class);
    }
}
