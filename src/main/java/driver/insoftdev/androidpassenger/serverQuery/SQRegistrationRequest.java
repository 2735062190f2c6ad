/*
 * Creates a client account by posting the Client as JSON. It then parses the created client and
 * restores the sent password when the response lacks it.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST clients (the Client JSON), without credentials → the registered client. */
public class SQRegistrationRequest extends ServerQuery
{
    public Client registeredClient;
    private String password;

    public SQRegistrationRequest(Context context)
    {
        super(context, 1);
    }

    public void Start(Client client, SQResult callback)
    {
        // The password is saved before the request, since parseRecords runs later and sees only
        // the response.
        password = client.password;
        OverideCredentials("", "");
        SetPath("clients");
        SetPostParams(toJSON(client));
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Keys absent from the response stay null, so password is null here unless the server
        // echoes it.
        registeredClient = new Gson().fromJson(String.valueOf(records), Client.class);
        // the registered client signs in with the password it registered with
        if (registeredClient != null && registeredClient.password == null)
            registeredClient.password = password;
    }
}
