/*
 * Runs one configured HTTP request per Start call on a shared pool of daemon threads and hands the
 * outcome back on the main thread. A caller or subclass first sets the path (or a full resource
 * URL with useDefaultApi off), an optional body, credentials and a callback, then calls Start. The
 * worker writes a JSON or form body for non-GET verbs, reads the answer and fills serverResponse
 * and errorString, calling parseRecords only on a 2xx answer.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.model.booking.Client;

/**
 * One HTTP request to the company API (or to an absolute URL), run off the main thread. Success is a 2xx answer
 * {"records": ...}; otherwise errorString holds the server's "error" text, the status line or the exception text.
 * The result callback runs on the main thread. Query type: 0 GET, 1 POST, 2 PUT, 3 DELETE.
 */
public class ServerQuery
{
    /**
     * Indexed by queryType, so only 0 to 3 work; any other value throws inside perform and Start
     * puts that exception's text in errorString.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
    /**
     * A cached pool starts threads on demand and reuses idle ones, so concurrent queries run side
     * by side; daemon threads don't keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ServerQuery");
            thread.setDaemon(true);
            return thread;
        }
    });

    public boolean          useDefaultCredentials = true;
    public boolean          useDefaultApi = true;
    public String           OAuthToken;
    /**
     * Each finished request overwrites this: NoErr on 2xx, the server or status text otherwise, or
     * the exception text.
     */
    public String           errorString = SQError.NoErr;
    public JSONObject       serverResponse;

    protected int           queryType;
    private String          path = "";
    private String          resourceURL;
    private JSONObject      postParams;
    private boolean         toForm;
    private String[]        credentials;            // SetCredentials
    private String[]        overriddenCredentials;  // OverideCredentials
    private SQResult        resultCallback;

    public ServerQuery(Context context, int queryType)
    {
        this.queryType = queryType;
    }

    //region Setup

    public void SetPath(String path)                                { this.path = path; }
    public void SetPostParams(JSONObject postParams)                { this.postParams = postParams; }
    public void SetResultCallback(SQResult callback)                { resultCallback = callback; }
    public void SetToForm(boolean toForm)                           { this.toForm = toForm; }
    public void SetCredentials(String username, String password)    { credentials = new String[]{username, password}; }
    public void OverideCredentials(String username, String password){ overriddenCredentials = new String[]{username, password}; }
    public void SetResourceURL(String url)                          { resourceURL = url; }

    //endregion

    //region Request

    public void Start()
    {
        // The header is built here on the calling thread, so later changes to credentials or the
        // signed-in client don't affect this request.
        final String authorization = authorizationHeader();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // No separator is added after serverURL(), so it must end with '/'; with
                    // company 12 and path "payments" the address is that URL followed by
                    // "12/payments".
                    perform(useDefaultApi ? AppSettings.serverURL() + DefaultsManager.getDefaultCompanyID() + "/" + path : resourceURL, authorization);
                } catch (Exception e) {
                    // Connection failures, timeouts, bad JSON and anything thrown by parseRecords
                    // land here; some exceptions carry no message, hence the toString fallback.
                    errorString = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // The callback fires on failure too, so it has to check errorString before reading
                // results.
                if (resultCallback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultCallback.onComplete();
                        }
                    });
            }
        });
    }

    /** Subclasses turn the "records" of a successful answer into their result fields (runs off the main thread). */
    protected void parseRecords(Object records) throws Exception
    {
    }

    /** A model object as a JSON body, through Gson. */
    protected static JSONObject toJSON(Object object)
    {
        try {
            // Gson writes the object's fields as JSON text and org.json parses it back into a body
            // SetPostParams accepts; unparseable text yields an empty object.
            return new JSONObject(new Gson().toJson(object));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void perform(String url, String authorization) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(METHODS[queryType]);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null)
                connection.setRequestProperty("Authorization", authorization);
            if (postParams != null && queryType != 0) {
                byte[] body = (toForm ? formBody() : postParams.toString()).getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", toForm ? "application/x-www-form-urlencoded" : "application/json; charset=utf-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int status = connection.getResponseCode();
            // For status 400 and above getInputStream throws, so the error stream is read instead;
            // read turns a missing one into "".
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 200 && status < 300) {
                // An empty 2xx body gives a null response, while a non-empty body that isn't a
                // JSON object throws and is reported by Start.
                serverResponse = text.trim().isEmpty() ? null : new JSONObject(text);
                errorString = SQError.NoErr;
                // Overrides get whatever "records" holds, an object, array or plain value, or null
                // when the key or the body is absent.
                parseRecords(serverResponse == null ? null : serverResponse.opt("records"));
            } else {
                try {
                    serverResponse = new JSONObject(text);
                } catch (JSONException e) {
                    serverResponse = null;
                }
                String error = serverResponse == null ? "" : serverResponse.optString("error", "");
                // Example: a 404 whose body has no "error" text gives the status plus the server's
                // reason phrase, such as "404 Not Found".
                errorString = error.isEmpty() ? status + " " + connection.getResponseMessage() : error;
            }
        } finally {
            connection.disconnect();
        }
    }

    // Bearer token, else Basic with SetCredentials, OverideCredentials or the signed-in client; blank user = none
    private String authorizationHeader()
    {
        if (OAuthToken != null)
            return "Bearer " + OAuthToken;
        // Credentials from SetCredentials win over OverideCredentials; the signed-in client is
        // only a fallback when both are unset.
        String[] user = credentials != null ? credentials : overriddenCredentials;
        if (user == null && useDefaultCredentials) {
            Client client = AccountManager.getInstance().Client;
            if (client != null)
                user = new String[]{client.email, client.password};
        }
        // A null or blank username means no Authorization header at all; a null password is sent
        // as empty.
        if (user == null || user[0] == null || user[0].trim().isEmpty())
            return null;
        String pair = user[0] + ":" + (user[1] == null ? "" : user[1]);
        // Example: user "u" and password "p" give "u:p", sent as "Basic dTpw"; NO_WRAP keeps the
        // header on one line.
        return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private String formBody()
    {
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = postParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (form.length() > 0)
                form.append('&');
            // Example: key "a b" with value "x&y" becomes a%20b=x%26y, so separators inside values
            // can't split fields.
            form.append(Uri.encode(key)).append('=').append(Uri.encode(postParams.optString(key)));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null)
            return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, count);
        in.close();
        // Bytes are decoded only after the whole body is in, so a multi-byte character split
        // between reads stays intact.
        return bytes.toString("UTF-8");
    }

    //endregion
}
