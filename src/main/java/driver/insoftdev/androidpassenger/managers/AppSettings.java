/*
 * Holds app-wide state in static fields and the company settings in the single INSTANCE.
 * initSettings must run before anything that needs defaultContext, which serverURL, the queries
 * and image loading all use. initGlobalSettings and getPaymentDetails fetch JSON through
 * ServerQuery and copy known keys into the CS* fields. settings keeps the raw records, so
 * getADRuleForBooking and loadDocument can read further keys later. loadDocument fetches the
 * settings on demand while they are still null, then loads the named document through Universal
 * Image Loader.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.ADRuleBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Global settings and state: the default Context and Activity for dialogs, app lifecycle flags,
 * the server URL, and the company settings (CS* fields, named as the server's settings keys).
 */
public class AppSettings {
    /**
     * Created eagerly with the class, so getInstance never returns null and every caller shares
     * the same CS* fields.
     */
    private static final AppSettings INSTANCE = new AppSettings();
    private static Context defaultContext;
    private static Activity defaultActivity;
    /**
     * Null until the first successful initGlobalSettings; loadDocument checks this to decide
     * whether to fetch the settings first.
     */
    JSONObject settings;    // the last GET settings records

    public static boolean appInBackground = false;
    public static boolean appIsRunning = false;
    public static long viewsAnimationDuration = 300;
    /**
     * Static, unlike the other CS* fields, but initGlobalSettings still fills it.
     */
    public static String CSBookingSource;

    //region company settings
    public String CSCompanyName;
    public String CSCompanyID;
    public String CSCompanyPhoneNumber1;
    public String CSCompanyEmail;
    public String CSDisplayedMap;
    public int CSBookingMaxViaLocations;
    public boolean CSADCancelNoDriverBookings;
    public boolean CSForceTaxiRegime;
    /** Allowed car type ids; never null, and empty means every car type is disabled. */
    public ArrayList<String> CSAllowedCarTypes = new ArrayList<String>();
    public boolean CSLoginRequiresCreditCard;
    public boolean CSBookRequiresCreditCard;
    public boolean CSCreditCardDeletionEnabled;
    public boolean CSCreditCardDeletionChecksActiveBookings;
    public boolean CSPaymentEnableClientPostBookingPayments;
    //endregion

    //region payment settings
    public String CSPaymentPayPalMerchantID;
    public String CSPaymentPayPalMerchantSecret;
    public String CSLocalizationCurrencyCode;
    public boolean CSPaymentAutomaticCredit;
    public String CSDefaultCreditPaymentMethod;
    //endregion

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    //region context
    /** Keeps the application context of the given one as the default context. */
    public static void initSettings(Context context) {
        // Falls back to context itself when it has no application context.
        defaultContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setDefaultContext(Context context) {
        // Stores the context as given, unlike initSettings, which prefers the application context.
        defaultContext = context;
    }

    public static Context getDefaultContext() {
        return defaultContext;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public static Activity getDefaultActivity() {
        return defaultActivity;
    }
    //endregion

    //region server
    /** The server URL set under "CSServerURL", else the string resource server_url. */
    public static String serverURL() {
        String url = DefaultsManager.readStringFromFile("CSServerURL");
        // A missing or empty override falls back to the server_url resource.
        if (url != null && !url.equals(""))
            return url;
        return defaultContext.getString(R.string.server_url);
    }

    /** Switches between the production and the development server URL. */
    public static void toggleAPI() {
        String production = defaultContext.getString(R.string.server_url);
        String development = defaultContext.getString(R.string.server_url_development);
        // Any value other than the production URL, including a custom one, switches to production,
        // so repeated calls go production, development, production.
        DefaultsManager.writeStringToFile(serverURL().equals(production) ? development : production, "CSServerURL");
    }

    /** e.g. "http://localhost:8085/YOUR_COMPANY_ID/documents/". */
    public static String documentsURL() {
        return serverURL() + DefaultsManager.getDefaultCompanyID() + "/documents/";
    }
    //endregion

    public static float getFormTextSize() {
        return 15f;
    }

    //region settings from the server
    /** GET settings: fills the CS* fields and keeps the records (logo, background, card_key, ad_rule). */
    public void initGlobalSettings(final MapCallback completionBlock) {
        final ServerQuery query = new ServerQuery(defaultContext, 0);
        query.SetPath("settings");
        query.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                // records is null when there was no response or no "records" object. In that case,
                // and on a query error, the CS* fields and settings keep their previous values.
                JSONObject records = query.serverResponse == null ? null : query.serverResponse.optJSONObject("records");
                if (query.errorString.equals(SQError.NoErr) && records != null) {
                    settings = records;
                    // optString gives "" for a missing key, so after a successful load these
                    // fields are empty rather than null.
                    CSCompanyName = records.optString("CSCompanyName");
                    CSCompanyID = records.optString("CSCompanyID");
                    CSCompanyPhoneNumber1 = records.optString("CSCompanyPhoneNumber1");
                    CSCompanyEmail = records.optString("CSCompanyEmail");
                    CSBookingSource = records.optString("CSBookingSource");
                    // Unlike the other strings, a missing CSDisplayedMap stays null.
                    CSDisplayedMap = records.optString("CSDisplayedMap", null);
                    // A missing number becomes 0 and a missing flag becomes false.
                    CSBookingMaxViaLocations = records.optInt("CSBookingMaxViaLocations");
                    CSADCancelNoDriverBookings = records.optBoolean("CSADCancelNoDriverBookings");
                    CSForceTaxiRegime = records.optBoolean("CSForceTaxiRegime");
                    CSLoginRequiresCreditCard = records.optBoolean("CSLoginRequiresCreditCard");
                    CSBookRequiresCreditCard = records.optBoolean("CSBookRequiresCreditCard");
                    CSCreditCardDeletionEnabled = records.optBoolean("CSCreditCardDeletionEnabled");
                    CSCreditCardDeletionChecksActiveBookings = records.optBoolean("CSCreditCardDeletionChecksActiveBookings");
                    CSPaymentEnableClientPostBookingPayments = records.optBoolean("CSPaymentEnableClientPostBookingPayments");
                    ArrayList<String> allowed = new ArrayList<String>();
                    JSONArray ids = records.optJSONArray("CSAllowedCarTypes");
                    // A missing array leaves allowed empty, which by the field's rule disables
                    // every car type. The filled list replaces the old one in a single assignment.
                    for (int i = 0; ids != null && i < ids.length(); i++)
                        allowed.add(ids.optString(i));
                    CSAllowedCarTypes = allowed;
                } else if (query.errorString.equals(SQError.NoErr)) {
                    // A successful query without usable records is still reported as an error,
                    // with a localized message.
                    query.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                }
                // Called exactly once on every path, always with a null map.
                completionBlock.onComplete(query.errorString, null);
            }
        });
        query.Start();
    }

    /** GET payment_details: the payment CS* fields, and the methods for PaymentManager. */
    public void getPaymentDetails(final StringBlock completionBlock) {
        final ServerQuery query = new ServerQuery(defaultContext, 0);
        query.SetPath("payment_details");
        query.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                JSONObject records = query.serverResponse == null ? null : query.serverResponse.optJSONObject("records");
                if (query.errorString.equals(SQError.NoErr) && records != null) {
                    // When "methods" is missing, "null" parses to null, so PaymentManager gets an
                    // empty list instead.
                    ArrayList<PaymentMethod> methods = new Gson().fromJson(String.valueOf(records.optJSONArray("methods")), new TypeToken<ArrayList<PaymentMethod>>() {}.getType());
                    PaymentManager.setPaymentMethods(methods != null ? methods : new ArrayList<PaymentMethod>());
                    CSPaymentPayPalMerchantID = records.optString("CSPaymentPayPalMerchantID");
                    CSPaymentPayPalMerchantSecret = records.optString("CSPaymentPayPalMerchantSecret");
                    CSLocalizationCurrencyCode = records.optString("CSLocalizationCurrencyCode");
                    CSPaymentAutomaticCredit = records.optBoolean("CSPaymentAutomaticCredit");
                    CSDefaultCreditPaymentMethod = records.optString("CSDefaultCreditPaymentMethod");
                } else if (query.errorString.equals(SQError.NoErr)) {
                    query.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                }
                // Receives only the error string, which is SQError.NoErr on success.
                completionBlock.onComplete(query.errorString);
            }
        });
        query.Start();
    }

    /** Refreshes the settings, then answers their "ad_rule" and whether it is enabled. */
    public void getADRuleForBooking(Booking_Obj bookingObj, final ADRuleBlock completionBlock) {
        initGlobalSettings(new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                // settings holds the records initGlobalSettings has just stored. On error no rule
                // is parsed, and a missing "ad_rule" also gives null through "null".
                ADRule adRule = errorString.equals(SQError.NoErr) ? new Gson().fromJson(String.valueOf(settings.optJSONObject("ad_rule")), ADRule.class) : null;
                // Reported as enabled only when the rule exists, its enabled flag is true and its
                // rules are present.
                completionBlock.onComplete(adRule, adRule != null && adRule.enabled && adRule.rules != null, errorString);
            }
        });
    }

    /** The settings' "background" document through Universal Image Loader; the callback gets the Bitmap. */
    public static void getAppBackgroundImage(final ObjectCallback completionBlock) {
        loadDocument("background", new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                completionBlock.onComplete(SQError.NoErr, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The error string is the FailType name, e.g. "NETWORK_DENIED".
                completionBlock.onComplete(String.valueOf(failReason.getType()), null);
            }
        });
    }

    /** The settings' "logo" document through Universal Image Loader. */
    public void getCompanyLogo(SimpleImageLoadingListener listener) {
        loadDocument("logo", listener);
    }

    // Loads the settings first when they have not been loaded yet.
    private static void loadDocument(final String key, final ImageLoadingListener listener) {
        // After a successful fetch settings is set, so the recursive call goes straight to
        // loading. A failed fetch reports NETWORK_DENIED, with the server error as the cause.
        if (INSTANCE.settings == null) {
            INSTANCE.initGlobalSettings(new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    if (errorString.equals(SQError.NoErr))
                        loadDocument(key, listener);
                    else
                        listener.onLoadingFailed(null, null, new FailReason(FailReason.FailType.NETWORK_DENIED, new Exception(errorString)));
                }
            });
            return;
        }
        // Initialises the shared ImageLoader with the default configuration the first time it is
        // needed.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(defaultContext));
        // The file name is settings[key]; a missing key gives "", which leaves the URL as
        // documentsURL alone.
        ImageLoader.getInstance().loadImage(documentsURL() + INSTANCE.settings.optString(key), listener);
    }

    public static void syncLocalSettingsVariables() {
        // Nothing to copy: the settings screen keeps its only value (the language) in DefaultsManager.
    }
    //endregion
}
