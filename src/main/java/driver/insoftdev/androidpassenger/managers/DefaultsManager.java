package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.Config;
import driver.insoftdev.androidpassenger.model.Voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Local storage in the SharedPreferences "CSDefaults": saved user, company id, default payment
 * method, vouchers (Gson JSON text) and plain string values by key; also the app's locale.
 */
public class DefaultsManager {
    public static final String CSLanguageSysDefault = "System default";
    public static final String CSLanguageEnglish = "English";
    public static final String CSLanguageChinese = "中文";
    public static final String CSLanguageSpanish = "Español";

    private static final String KEY_USERNAME = "CSClientUsername";
    private static final String KEY_PASSWORD = "CSClientPassword";
    private static final String KEY_COMPANY_ID = "CSCompanyID";
    private static final String KEY_VOUCHERS = "CSVouchers";
    private static final String KEY_PAYMENT_METHOD = "CSDefaultPaymentMethod";

    private static SharedPreferences preferences() {
        return AppSettings.getDefaultContext().getSharedPreferences("CSDefaults", Context.MODE_PRIVATE);
    }

    //region strings
    /** The stored value, or null when nothing is stored under the key. */
    public static String readStringFromFile(String key) {
        return preferences().getString(key, null);
    }

    public static void writeStringToFile(String value, String key) {
        preferences().edit().putString(key, value).apply();
    }
    //endregion

    //region user
    public static String getClientUsername() {
        return readStringFromFile(KEY_USERNAME);
    }

    public static String getClientPassword() {
        return readStringFromFile(KEY_PASSWORD);
    }

    public static void saveUser(String username, String password) {
        preferences().edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    public static void resetSavedUser() {
        preferences().edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).apply();
    }
    //endregion

    //region company, payment and vouchers
    /** The stored company id; without one, Config.CSHCompanyID, or "" for the generic build. */
    public static String getDefaultCompanyID() {
        String companyID = readStringFromFile(KEY_COMPANY_ID);
        if (companyID != null)
            return companyID;
        return Config.CSGeneric ? "" : Config.CSHCompanyID;
    }

    public static void setDefaultCompanyID(String companyID) {
        writeStringToFile(companyID, KEY_COMPANY_ID);
    }

    public static PaymentMethod getDefaultPaymentMethod() {
        String json = readStringFromFile(KEY_PAYMENT_METHOD);
        return json == null ? null : new Gson().fromJson(json, PaymentMethod.class);
    }

    public static void setDefaultPaymentMethod(PaymentMethod paymentMethod) {
        writeStringToFile(new Gson().toJson(paymentMethod), KEY_PAYMENT_METHOD);
    }

    /** Never null: an empty list when no vouchers are stored. */
    public static ArrayList<Voucher> getVouchers() {
        String json = readStringFromFile(KEY_VOUCHERS);
        ArrayList<Voucher> vouchers = json == null ? null : new Gson().<ArrayList<Voucher>>fromJson(json, new TypeToken<ArrayList<Voucher>>() {}.getType());
        return vouchers == null ? new ArrayList<Voucher>() : vouchers;
    }

    public static void setVouchers(ArrayList<Voucher> vouchers) {
        writeStringToFile(new Gson().toJson(vouchers), KEY_VOUCHERS);
    }
    //endregion

    /** Applies "en", "es" or "zh" to the app's resources; any other code restores the device language. */
    public static void changeLocale(String locale) {
        Locale newLocale = Arrays.asList("en", "es", "zh").contains(locale) ? new Locale(locale) : Locale.getDefault();
        Resources resources = AppSettings.getDefaultContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(newLocale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
