/*
 * Deletes one stored card by id with a DELETE request, sending no body and filling no result
 * field.
 */
package driver.insoftdev.androidpassenger.serverQuery.card;

import android.content.Context;
import android.net.Uri;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** DELETE card_details/<id_card>. */
public class SQDeleteCardDetails extends ServerQuery
{
    public SQDeleteCardDetails(Context context)
    {
        super(context, 3);
    }

    public void Start(String id_card, SQResult callback)
    {
        // Percent-encoding keeps the id within one path segment.
        SetPath("card_details/" + Uri.encode(id_card));
        SetResultCallback(callback);
        Start();
    }
}
