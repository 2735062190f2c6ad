/*
 * Posts one DriverRating, serialized as JSON, to the reviews path. It overrides no parsing and
 * declares no result fields, so callers learn only success or error through the callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import driver.insoftdev.androidpassenger.model.DriverRating;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST reviews with the DriverRating JSON. */
public class SQPostReview extends ServerQuery
{
    public SQPostReview(Context context)
    {
        super(context, 1);
    }

    public void Start(DriverRating rating, SQResult callback)
    {
        SetPath("reviews");
        SetPostParams(toJSON(rating));
        SetResultCallback(callback);
        Start();
    }
}
