/*
 * Replaces a stored card: PUTs its JSON to the card's own id and, on a 2xx answer, parses the
 * server's copy into updatedCard.
 */
package driver.insoftdev.androidpassenger.serverQuery.card;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** PUT card_details/<id_card> with the encrypted card → the updated card. */
public class SQUpdateCardDetails extends ServerQuery
{
    public SCCardDetails updatedCard;

    public SQUpdateCardDetails(Context context)
    {
        super(context, 2);
    }

    public void Start(SCCardDetails card, SQResult callback)
    {
        // card.id_card must be set first, since it names the resource being replaced.
        SetPath("card_details/" + Uri.encode(card.id_card));
        SetPostParams(toJSON(card));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Records are turned back into JSON text for Gson.
        updatedCard = new Gson().fromJson(String.valueOf(records), SCCardDetails.class);
    }
}
