/*
 * Fetches the payment client token. Start(callback) sets the fixed path and the callback, and
 * parseRecords keeps the token for the caller to read.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import org.json.JSONObject;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET braintree/token → the client token (null when absent). */
public class SQGetBraintreeToken extends ServerQuery
{
    public String token;

    public SQGetBraintreeToken(Context context)
    {
        super(context, 0);
    }

    public void Start(SQResult callback)
    {
        SetPath("braintree/token");
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Records that are not a JSONObject, or that lack a "token" key, leave token null instead
        // of throwing.
        token = records instanceof JSONObject ? ((JSONObject) records).optString("token", null) : null;
    }
}
