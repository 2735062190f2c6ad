package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.Map;

public class LoadingActivity extends Activity {

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.initSettings(this);
        AppSettings.setDefaultActivity(this);

        //initialize the app dependant system managers
        WakeLockManager.getInstance().initComponents();

        setContentView(R.layout.loading_layout);
        progressDialog = new ProgressDialog(this); //create a new progress dialog
        progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading));
        progressDialog.show();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final ImageView background = findViewById(R.id.backgroundImageView);
        AppSettings.getAppBackgroundImage(new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object object) {
                if (object != null) {
                    background.setImageBitmap((Bitmap) object);
                }
            }
        });


        //Check local storage. If the user has logged in in the past and its credentials
        //have been saved, pull ' em up and try to login out
        String username = DefaultsManager.getClientUsername();
        String password = DefaultsManager.getClientPassword();

        if (AccountManager.getInstance() != null && AccountManager.getInstance().isLogged()) {
            //Account is already logged in, just open straight the main activity
            Intent intent = new Intent(this, MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            progressDialog.dismiss();
            finish();
        } else if (username == null || password == null || username.equals("") || password.equals("")) {
            //The username & password is empty, that means
            //login is required and a dialog should display to ask for credentials
            //We first download global settings, then show the login activity
            AppSettings.getInstance().initGlobalSettings(new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    showLoginActivity();
                }
            }); //fetch the settings
        } else {
            //An actual account seems to have been saved, so proceed with a login attempt
            AccountManager.getInstance().login(username, password, new MapCallback() {

                @Override
                public void onComplete(String errorString, Map resultMap) {
                    if (errorString.equals(SQError.NoErr)) {
                        //Login successful
                        showMainActivity();
                    } else {
                        //something went wrong, show error, then show login screen
                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.login_failed),
                                errorString,
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                                new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        showLoginActivity();
                                    }
                                });

                    }
                }
            });
        }

        //Read locale
        String locale = DefaultsManager.readStringFromFile("CSAppLanguage");
        if (locale == null || locale.equals("") || locale.equals(DefaultsManager.CSLanguageSysDefault)) {
            //Use the default language when locale has not been set
            DefaultsManager.writeStringToFile(DefaultsManager.CSLanguageSysDefault, "CSAppLanguage");
        } else {
            //Use the locale when appropriate
            DefaultsManager.changeLocale(locale);
        }
    }


    private void showLoginActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        startActivity(intent);
        finish();
    }

    private void showMainActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.appInBackground = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
