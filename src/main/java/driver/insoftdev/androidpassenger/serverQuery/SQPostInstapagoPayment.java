/*
 * Posts a card charge built from a CardDetails, a description and an amount. It then reads the
 * voucher, transaction ID and message from the response object.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST instapago {card, description, amount} → voucher (HTML), transaction id and message. */
public class SQPostInstapagoPayment extends ServerQuery
{
    public String voucher;
    public String transactionId;
    public String message;

    public SQPostInstapagoPayment(Context context)
    {
        super(context, 1);
    }

    public void Start(CardDetails card, String description, Double amount, SQResult callback)
    {
        SetPath("instapago");
        JSONObject body = new JSONObject();
        try {
            // toJSON serializes the card into a nested object under "card".
            body.put("card", toJSON(card));
            body.put("description", description);
            // A null amount removes the key rather than sending a JSON null.
            body.put("amount", amount);
        } catch (JSONException e) {}
        SetPostParams(body);
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        JSONObject result = (JSONObject) records;
        // Missing keys give "" for voucher and message but null for transactionId.
        voucher = result.optString("voucher", "");
        transactionId = result.optString("transactionId", null);
        message = result.optString("message", "");
    }
}
