/*
 * Sends a client's edited profile as a PUT to the company API and reports back through the
 * callback on the main thread.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;
import android.net.Uri;

import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** PUT clients/<id> with the new Client JSON. */
public class SQUpdateClient extends ServerQuery
{
    public SQUpdateClient(Context context)
    {
        super(context, 2);
    }

    public void Start(String id_client, Client client, SQResult callback)
    {
        // Uri.encode keeps an id containing '/' or '?' inside a single path segment.
        SetPath("clients/" + Uri.encode(id_client));
        SetPostParams(toJSON(client));
        SetResultCallback(callback);
        Start();
    }
}
