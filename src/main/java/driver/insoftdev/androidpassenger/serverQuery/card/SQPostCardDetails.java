/*
 * Uploads a new card as a JSON POST and, on a 2xx answer, parses the server's copy from records
 * into savedCard.
 */
package driver.insoftdev.androidpassenger.serverQuery.card;

import android.content.Context;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST card_details with a new encrypted card → the saved card (with its id). */
public class SQPostCardDetails extends ServerQuery
{
    public SCCardDetails savedCard;

    public SQPostCardDetails(Context context)
    {
        super(context, 1);
    }

    public void Start(SCCardDetails card, SQResult callback)
    {
        SetPath("card_details");
        // Gson leaves null fields out by default, so an unset id_card is not sent.
        SetPostParams(toJSON(card));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Records are turned back into JSON text for Gson.
        savedCard = new Gson().fromJson(String.valueOf(records), SCCardDetails.class);
    }
}
