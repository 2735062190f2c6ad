/*
 * Shows the passenger app's settings screen. The activity registers itself with AppSettings and
 * then hosts a preference fragment built from an XML resource. The fragment titles a version entry
 * from the package info and a language entry from the stored language code. Tapping the language
 * entry opens a list picker. The picked index is mapped through two parallel lists to a display
 * name and a short code, and that code is saved to storage and set as the account's new language.
 * Local settings variables are synced on both resume and pause.
 */
package driver.insoftdev.androidpassenger;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Display names shown in the picker. This list is parallel to availableLanguagesShort: the
     * same index means the same language, so both lists must keep the same order and length.
     */
    public static ArrayList<String> availableLanguages = new ArrayList<String>() {{
        add(DefaultsManager.CSLanguageSysDefault);
        add(DefaultsManager.CSLanguageEnglish);
        add(DefaultsManager.CSLanguageChinese);
        add(DefaultsManager.CSLanguageSpanish);
    }};
    /**
     * Stored codes. Index 0 holds the same system-default constant as the display list, so that
     * entry is stored unchanged. Index 2, "zh", pairs with CSLanguageChinese.
     */
    public static ArrayList<String> availableLanguagesShort = new ArrayList<String>() {{
        add(DefaultsManager.CSLanguageSysDefault);
        add("en");
        add("zh");
        add("es");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must happen before the fragment is committed, because the fragment's onCreate and
        // the language picker read AppSettings.getDefaultContext().
        AppSettings.setDefaultContext(this);
        AppSettings.setDefaultActivity(this);
        // Replacing the content root makes the preference fragment fill the whole window, with no
        // layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();

    }

    public static class MyPreferenceFragment extends PreferenceFragment {

        //custom view
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setBackgroundColor(Color.WHITE); //or any Color you want
            return view;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            getPreferenceScreen().getSharedPreferences();

            // add version to appear
            Preference editTextPref = findPreference("preference_key_version");

            try {
                // The versionName comes from this app's own package info. If anything here throws,
                // the catch below still gives the entry a title.
                PackageInfo pInfo = AppSettings.getDefaultContext().getPackageManager().getPackageInfo(AppSettings.getDefaultContext().getPackageName(), 0);
                editTextPref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.version) + " : " + pInfo.versionName);
            } catch (Exception e) {
                editTextPref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.version) + " : " + "N\\A");
            }

            // add current language
            final Preference languagePref = findPreference("preference_key_language");
            // Read from the same key that the picker callback writes, so a choice made earlier
            // shows up when the screen is opened again.
            String storedLanguage = DefaultsManager.readStringFromFile("CSAppLanguage");
            if(storedLanguage!=null && !storedLanguage.equals("")&& availableLanguagesShort.contains(storedLanguage))
            {
                // Converts a code to its display name by index, e.g. stored "es" gives indexOf 3,
                // which gives CSLanguageSpanish.
                String languageName = availableLanguages.get(availableLanguagesShort.indexOf(storedLanguage));
                languagePref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language) + " : " + languageName);
            } else
            {
                // When the value is null, empty or an unknown code, the title is only the
                // system-default constant, without the "Language :" prefix.
                languagePref.setTitle(DefaultsManager.CSLanguageSysDefault);
            }


            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference pref) {

                    GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(),
                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language),
                            availableLanguages,
                            new MapCallback() {
                                public void onComplete(String errStr, Map resultMap) {


                                    // Only a picker result reported with no error is applied.
                                    if (errStr.equals(SQError.NoErr)) {
                                        // the main functionality...  the language change
                                        Integer index = (Integer) resultMap.get("MapKeyIndex");
                                        // The bounds check keeps index inside both parallel lists
                                        // before either one is read.
                                        if (index < availableLanguages.size() && index >= 0) {
                                            DefaultsManager.writeStringToFile(availableLanguagesShort.get(index), "CSAppLanguage");
                                            languagePref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language) + " : " + availableLanguages.get(index));
                                            // The account manager keeps the new code, and the
                                            // message below tells the user it takes effect after
                                            // logging in again.
                                            AccountManager.getInstance().newLanguage = availableLanguagesShort.get(index);

                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language),
                                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.changes_applied_after_relog),
                                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                                        }

                                    }
                                }
                            });

                    // Returning false reports that the click was not handled here, so the default
                    // preference click handling still runs.
                    return false;
                }

            });


        }

        @Override
        public void onResume() {
            super.onResume();
            // Syncing on both resume and pause keeps the in-memory settings in step with any
            // change made on this screen.
            AppSettings.syncLocalSettingsVariables();
        }

        @Override
        public void onPause() {
            super.onPause();
            AppSettings.syncLocalSettingsVariables();
        }


    }
}
