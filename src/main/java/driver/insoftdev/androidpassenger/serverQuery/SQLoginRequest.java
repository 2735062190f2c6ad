/*
 * Signs in by sending email and password both as request credentials and as the JSON body, then
 * parses the returned client. The password given to Start is kept so parseRecords can put it back
 * on the client.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

/** POST login {email, password} with those credentials → the client. */
public class SQLoginRequest extends ServerQuery
{
    public Client client;
    private String password;

    public SQLoginRequest(Context context)
    {
        super(context, 1);
    }

    public void Start(String username, String password, SQResult callback)
    {
        // The password must be saved before Start, because parseRecords reads it only when the
        // response arrives.
        this.password = password;
        OverideCredentials(username, password);
        SetPath("login");
        JSONObject body = new JSONObject();
        try {
            body.put("email", username);
            body.put("password", password);
        } catch (JSONException e) {}
        SetPostParams(body);
        SetResultCallback(callback);
        Start();
    }

    @Override
    protected void parseRecords(Object records)
    {
        // Gson fills only the keys present in the response, so a missing password stays null until
        // it is restored below.
        client = new Gson().fromJson(String.valueOf(records), Client.class);
        // later requests sign in with the client's password, which the server does not send back
        if (client != null && client.password == null)
            client.password = password;
    }
}
