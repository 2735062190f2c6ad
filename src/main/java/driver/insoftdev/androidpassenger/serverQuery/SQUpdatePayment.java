/*
 * Builds a four-field JSON body from one booking and PUTs it to the payments resource, calling
 * back on the main thread.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** PUT payments {id_booking, order_id, payment_status, payment_method} for one booking. */
public class SQUpdatePayment extends ServerQuery
{
    public SQUpdatePayment(Context context)
    {
        super(context, 2);
    }

    /**
     * booking, booking.Booking and booking.Payment must all be non-null, or this throws before any
     * request is queued.
     */
    public void StartUpdateForBooking(Booking_Obj booking, SQResult callback)
    {
        SetPath("payments");
        JSONObject body = new JSONObject();
        try {
            body.put("id_booking", booking.Booking.id_booking);
            body.put("order_id", booking.Payment.order_id);
            body.put("payment_status", booking.Payment.payment_status);
            body.put("payment_method", booking.Booking.payment_method);
        } catch (JSONException e) {}
        // The body goes out as JSON, since SetToForm is not called here.
        SetPostParams(body);
        SetResultCallback(callback);
        Start();
    }
}
