/*
 * Fetches the company's car types as a CarType list. Start sets the fixed path and the callback
 * before starting, and parseRecords fills carTypes from the records text.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET car_types → the company's car types. */
public class SQGetCarTypes extends ServerQuery
{
    public ArrayList<CarType> carTypes;

    public SQGetCarTypes(Context context)
    {
        super(context, 0);
    }

    // The caller sets the client's credentials with OverideCredentials before starting.
    public void Start(Client client, SQResult callback)
    {
        SetPath("car_types");
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // The records text must be a JSON array of objects with id_type and name; Gson drops any
        // other keys.
        carTypes = new Gson().fromJson(String.valueOf(records), new TypeToken<ArrayList<CarType>>(){}.getType());
    }
}
