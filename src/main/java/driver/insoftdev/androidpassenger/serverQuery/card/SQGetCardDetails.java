/*
 * Fetches the stored card for one client with a GET and, on a 2xx answer, parses its records into
 * card.
 */
package driver.insoftdev.androidpassenger.serverQuery.card;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** GET card_details?id_client= → the client's encrypted card. */
public class SQGetCardDetails extends ServerQuery
{
    /**
     * Not written by a failed request, so read it only when errorString is NoErr.
     */
    public SCCardDetails card;

    public SQGetCardDetails(Context context)
    {
        super(context, 0);
    }

    public void Start(String id_client, SQResult callback)
    {
        SetPath("card_details?id_client=" + Uri.encode(id_client));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // String.valueOf gives the records' JSON text for Gson.
        card = new Gson().fromJson(String.valueOf(records), SCCardDetails.class);
    }
}
