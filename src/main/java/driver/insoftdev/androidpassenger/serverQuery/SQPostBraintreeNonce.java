/*
 * Posts a caller-built JSON body carrying the payment nonce and amount, and reads the transaction
 * ID back from the response object.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import org.json.JSONObject;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST braintree/nonce {paymentMethodNonce, amount} → the transaction id. */
public class SQPostBraintreeNonce extends ServerQuery
{
    public String transactionId;

    public SQPostBraintreeNonce(Context context)
    {
        super(context, 1);
    }

    public void Start(JSONObject data, SQResult callback)
    {
        SetPath("braintree/nonce");
        SetPostParams(data);
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // A missing transactionId key yields null rather than an empty string, so callers can test
        // for null.
        transactionId = ((JSONObject) records).optString("transactionId", null);
    }
}
