/*
 * Fetches one car by ID and keeps it in car as Gson's generic structure.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET cars/<id> → the car record (id_car, make, model, registration_number, color, id_type) as parsed by Gson. */
public class SQGetCar extends ServerQuery
{
    public Object car;

    public SQGetCar(Context context)
    {
        super(context, 0);
    }

    public void Start(String id_car, SQResult callback)
    {
        // The ID is URI-encoded, so a slash in it cannot change the path.
        SetPath("cars/" + Uri.encode(id_car));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Parsing to Object.class yields maps and lists, with JSON numbers as Double, rather than
        // a typed model.
        car = new Gson().fromJson(String.valueOf(records), Object.class);
    }
}
