/*
 * Fetches the monitoring list and keeps the raw records as a JSONArray, leaving the parsing of
 * each record to the caller.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET monitoring_list → the driver-to-car records, kept as JSON. */
public class SQGetMonitoringList extends ServerQuery
{
    public JSONArray records;

    public SQGetMonitoringList(Context context)
    {
        super(context, 0);
    }

    public void Start(SQResult callback)
    {
        SetPath("monitoring_list");
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records) throws JSONException
    {
        // this. is needed because the parameter shadows the field. Text that is not a JSON array
        // throws JSONException.
        this.records = new JSONArray(String.valueOf(records));
    }
}
