package driver.insoftdev.androidpassenger.managers;

import android.app.Activity;
import android.content.Context;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.ADRuleBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;

/**
 * Global settings and state: the default Context and Activity for dialogs, app lifecycle flags,
 * the server URL, and the company settings (CS* fields, named as the server's settings keys).
 */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();
    private static Context defaultContext;
    private static Activity defaultActivity;

    public static boolean appInBackground = false;
    public static boolean appIsRunning = false;
    public static long viewsAnimationDuration = 300;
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
        defaultContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setDefaultContext(Context context) {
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
        if (url != null && !url.equals(""))
            return url;
        return defaultContext.getString(R.string.server_url);
    }

    /** Switches between the production and the development server URL. */
    public static void toggleAPI() {
        String production = defaultContext.getString(R.string.server_url);
        String development = defaultContext.getString(R.string.server_url_development);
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
    public void initGlobalSettings(MapCallback completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public void getPaymentDetails(StringBlock completionBlock) {
        // issue: Book and pay
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
    }

    public void getADRuleForBooking(Booking_Obj bookingObj, ADRuleBlock completionBlock) {
        // issue: Book and pay
        completionBlock.onComplete(null, false, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
    }

    public static void getAppBackgroundImage(ObjectCallback completionBlock) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
    }

    public void getCompanyLogo(SimpleImageLoadingListener listener) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }

    public static void syncLocalSettingsVariables() {
        // issue: Profile, vouchers, credit card, contact, settings, terms and logout
    }
    //endregion
}
