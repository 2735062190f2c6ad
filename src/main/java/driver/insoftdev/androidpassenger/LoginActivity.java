/*
 * Runs the passenger sign-in screen: it collects an email and password, checks them locally, and
 * asks AccountManager to log in, opening MenuActivity and closing itself on success. onCreate sets
 * up AppSettings and makes this the default activity before initUIElements wires the views,
 * because that setup calls AppSettings for the background image and the company logo. Both the
 * login button and the keyboard action go through loginUser, while registration goes through
 * RegisterClientDialog; both paths end in startLoginRequest. A company ID must be stored in
 * DefaultsManager first, and showServerDialog is where the user enters it. onResume and onPause
 * keep the shared AppSettings foreground flags current.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.managers.commander.RegisterClientDialog;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import io.card.payment.CreditCard;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity
{
    private EditText emailEditText;
    private EditText passwordEditText;

    private Button loginButton;
    private Button serverButton;
    private Button debugButton;
    private Button toggleServerButton;
    private Button registerButton;
    /**
     * Public, unlike the other views, and filled later by the asynchronous logo callback when a
     * bitmap arrives.
     */
    public ImageView companyLogoImageView;

    /**
     * First created in initUIElements for the forgot-password flow, then replaced by each
     * startLoginRequest call with a new dialog that is already showing.
     */
    private ProgressDialog progressDialog;

    //Regex stuff
    private static final String REGEX_EMAIL = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile(REGEX_EMAIL, Pattern.CASE_INSENSITIVE);

    private TextView versionTextView;
    private TextView forgotPasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // Must run before initUIElements, which reads AppSettings and LocalizationManager for
        // images, colors and button text.
        AppSettings.initSettings(this);
        AppSettings.setDefaultActivity(this);

        initUIElements();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These static flags are shared with the other activities; LoadingActivity sets them the
        // same way, so whichever activity is in front reports the app's state.
        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.appInBackground = true;
    }

    /**
     * Finds every view, attaches the listeners, then applies colors, the version label, the form
     * width, the saved credentials and the Config-based visibility, in that order. updateUIColors
     * must come after all the findViewById calls, because it styles the buttons and labels those
     * calls assign.
     */
    private void initUIElements()
    {
        progressDialog = new ProgressDialog(this);
        emailEditText = findViewById(R.id.edt_username);
        passwordEditText = findViewById(R.id.edt_password);

        loginButton = findViewById(R.id.btn_login);
        serverButton = findViewById(R.id.btn_server);
        debugButton = findViewById(R.id.debugButton);
        toggleServerButton = findViewById(R.id.toggleServer);
        registerButton = findViewById(R.id.btn_register);
        companyLogoImageView = findViewById(R.id.image_view_logo);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUser();
            }
        });

        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerDialog();
            }
        });

        toggleServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleServer();
            }
        });

        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v,  int actionId, KeyEvent event)
            {
                // A hardware Enter key reports both its down and its up: one login.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    loginUser();
                // Returning true consumes every editor action, so the default IME handling never
                // runs after the login attempt.
                return true;
            }
        });

        versionTextView = findViewById(R.id.version_label);
        forgotPasswordTextView = findViewById(R.id.forgotPasswordLabel);
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only failures are reported to the user; a successful reset request just closes
                // the dialog. The request itself is made with no arguments, so this screen passes
                // neither the typed email nor anything else to AccountManager.
                LoginActivity.this.progressDialog.show();
                AccountManager.getInstance().requestNewPassword(new StringBlock() {
                    @Override
                    public void onComplete(String errorString) {
                        LoginActivity.this.progressDialog.dismiss();
                        if (!errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.failed),
                                    errorString,
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                                    null);
                        }
                    }
                });
            }
        });

        final ImageView background = findViewById(R.id.backgroundImageView);
        // Loaded asynchronously; if the callback returns a null object, the layout's own
        // background stays in place.
        AppSettings.getAppBackgroundImage(new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object object) {
                if (object != null) {
                    background.setImageBitmap((Bitmap) object);
                }
            }
        });

        AppSettings.getInstance().getCompanyLogo(new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    companyLogoImageView.setImageBitmap(loadedImage);
                }
            }
        });

        updateUIColors();

        //Set the current app version
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // With the versionName and versionCode of this build, the label reads "v1.0.35 (116)".
            // Any failure while reading the package info leaves the label empty rather than
            // stopping the screen.
            versionTextView.setText("v"+pInfo.versionName+ " ("+pInfo.versionCode+")");
        }
        catch (Exception e)
        {
            versionTextView.setText("");
        }

        //Adjust the login form to be always what we want.
        updateLoginForm();

        //Fill the email/password form with the previous username ' ol password
        loadSavedUsername();

        //Enable/Disable view based on config
        //Company code button
        if(!Config.CSGeneric)
        {
            // The company code button is shown only in generic builds; otherwise the user reaches
            // the company dialog only through the prompts in loginUser and registerUser.
            serverButton.setVisibility(View.GONE);
        }

        //If it's local debugging or development mode, then display default username and password
        if(Config.CSLocalTesting)
        {
            // This runs after loadSavedUsername, so in local testing these values replace any
            // stored credentials.
            emailEditText.setText("tester@mail.example");
            passwordEditText.setText("YOUR_TEST_PASSWORD");
        }
        //Disable debug and switch URL buttons
        else
        {
            debugButton.setVisibility(View.GONE);
            toggleServerButton.setVisibility(View.GONE);
        }

        // Tapping the background hides the soft keyboard. The null check covers the case where no
        // view has focus, so there is no window token to pass.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        });

        forgotPasswordTextView.setText(LocalizationManager.getLocalizedString(R.string.forgot_password).toLowerCase());
        loginButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ui_login));
        registerButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.register));
    }

    private void toggleServer()
    {
        // Reachable only through toggleServerButton, which is hidden unless Config.CSLocalTesting
        // is on.
        AppSettings.toggleAPI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the form width after rotation or a screen-size change. This is reached only
        // when the activity handles the change itself instead of being recreated.
        updateLoginForm();
    }

    //Loads the saved login/password if any has been saved
    public void loadSavedUsername()
    {
        // Whatever DefaultsManager returns is put into both fields, so a user who logged in before
        // sees both fields filled.
        emailEditText.setText(DefaultsManager.getClientUsername());
        passwordEditText.setText(DefaultsManager.getClientPassword());
    }

    /**
     * Caps the form at 400 pixels or the screen width, whichever is smaller, and centers it. A
     * screen 360 pixels wide gives 360, and one 1080 pixels wide gives 400. Both that width and
     * the 5-pixel margin go through Utilities.getDPFromPixels before the layout uses them.
     */
    public void updateLoginForm()
    {
        View loginForm =  findViewById(R.id.main_login_container);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int layoutWidth = 400; //default in pixels
        if (layoutWidth > width)
        {
            //set to relative width
            layoutWidth = width;
        }
        // Height is MATCH_PARENT, so only the width and the margins change with the screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utilities.getDPFromPixels(layoutWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = Utilities.getDPFromPixels(5);
        params.bottomMargin = margin ;
        params.rightMargin = margin ;
        params.leftMargin = margin ;
        params.topMargin = margin ;
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loginForm.setLayoutParams(params);
    }


    /**
     * Checks run in a fixed order: validation errors are shown as a toast first, then a missing
     * company ID opens the company dialog, and only when both pass is a request sent. An empty
     * company ID returns early, so the user must save one and tap login again.
     */
    private void loginUser()
    {
        //First validate the form and display error, if any
        String error = validateForm();

        if(error == null)
        {
            //Check if company code has been set already and there is a valid one
            if(DefaultsManager.getDefaultCompanyID().equals(""))
            {
                //No company set, display warning and then prompt user to enter company code
                GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_company_id_notice));
                // Nothing is sent after the dialog closes; the return below ends this attempt.
                showServerDialog();
                return;
            }

            //Proceed with logging in - updating progress dialog
            progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.please_wait));
            // The raw text is sent without trimming, so a trailing space in the email fails the
            // regex check in validateForm before this point is reached.
            startLoginRequest(emailEditText.getText().toString(),
                    passwordEditText.getText().toString());
        }
        else
        {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs a company ID, just as loginUser does. Login, register and server buttons stay disabled
     * while the registration dialog is open, so the user cannot start a second request.
     */
    private void registerUser() {
        //Check if company code has been set already and there is a valid one
        if (DefaultsManager.getDefaultCompanyID().equals("")) {
            //No company set, display warning and then prompt user to enter company code
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_company_id_notice));
            showServerDialog();
            return;
        }

        registerButton.setEnabled(false);
        loginButton.setEnabled(false);
        serverButton.setEnabled(false);
        RegisterClientDialog registerClientDialog = new RegisterClientDialog();
        registerClientDialog.display(this, new RegisterClientDialog.RegisterClientCallback() {
            @Override
            public void onComplete(Client registeredClient, String errorString, boolean didCancel) {
                // The buttons are re-enabled on every outcome, including cancel and error, so the
                // form never stays locked.
                registerButton.setEnabled(true);
                loginButton.setEnabled(true);
                serverButton.setEnabled(true);

                if (!didCancel) {
                    if (!errorString.equals(SQError.NoErr)) {
                        GlobalNotifier.displayWarningMessage(errorString);
                    } else {
                        // A successful registration logs in straight away with the credentials
                        // returned in the new Client object, so the user does not type them again.
                        startLoginRequest(registeredClient.email, registeredClient.password);
                    }
                }
            }
        });


    }

    private void startLoginRequest(String email, String password) {
        // The fourth argument makes the dialog indeterminate. Assigning it to the field replaces
        // the dialog made in initUIElements.
        progressDialog = ProgressDialog.show(this,
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading),
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.please_wait),
                true);

        AccountManager.getInstance().login(email, password, new MapCallback() {
            //Called once the login request has completed
            @Override
            public void onComplete(String errorString, Map resultMap)
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                if (errorString.equals(SQError.NoErr))
                {
                    //Login has gone well, proceed to main menu activity
                    Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
                    // CLEAR_TOP with NEW_TASK, followed by finish(), keeps the back button from
                    // returning to this screen after login.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();
                }
                else
                {
                    GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.login_failed),
                            errorString,
                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                            null);
                    // Only the password is cleared, so the email stays for the next attempt.
                    passwordEditText.setText(""); //clear password
                }
                progressDialog.dismiss();
            }
        });
    }

    //Validates the form fields and return any potential errors, null otherwise
    private String validateForm()
    {
        // An empty field is reported before the email format, so a blank form gets the "all fields
        // are required" message, not "email invalid".
        if( (emailEditText.getText().toString().length() == 0)
                || (passwordEditText.getText().toString().length() == 0) )
        {
            return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_fields_are_required);
        }

        //Valid email regex check
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailEditText.getText().toString());
        // find() acts as a full match here because the pattern is anchored at both ends.
        if(!matcher.find())
        {
            return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email_invalid);
        }

        return null;
    }

    //Show the api key dialog requesting input
    private void showServerDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_layout, null);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final EditText editTextApiId = dialogLayout.findViewById(R.id.apiID);
        // Prefilled with the stored company ID so the user can see or edit the current value.
        editTextApiId.setText(DefaultsManager.getDefaultCompanyID());

        builder.setView(dialogLayout).setPositiveButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Looks the field up again through the dialog; this is the same view as
                // editTextApiId above.
                EditText editTextApiId = ((Dialog)dialog).findViewById(R.id.apiID);
                String companyID = editTextApiId.getText().toString();
                //Save company key
                AppSettings.getInstance().CSCompanyID = companyID;
                DefaultsManager.setDefaultCompanyID(companyID);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        })
                .setNegativeButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        View focused = getCurrentFocus();
                        if (focused != null) {
                            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Updates the UI for login and related forms
    private void updateUIColors()
    {
        // The first child of the content frame is the root of login_layout, so the background
        // color covers the whole screen. Color.parseColor throws IllegalArgumentException if a
        // ColorManager value is not a valid color string.
        ViewGroup vg = findViewById(android.R.id.content);
        View v = vg.getChildAt(0);
        v.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
        ColorManager.setColorForButton(loginButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(registerButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(serverButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(debugButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(toggleServerButton, ColorManager.controlsColor);

        View loginForm = findViewById(R.id.container_login_form);
        ColorManager.setViewColor(loginForm, ColorManager.subviewsColor);
        // Drawable alpha runs from 0 to 255, so 191 makes the form panel about 75% opaque over the
        // background image.
        loginForm.getBackground().setAlpha(191);
        versionTextView.setTextColor(Color.parseColor(ColorManager.textColor));
        forgotPasswordTextView.setTextColor(Color.parseColor(ColorManager.controlsColor));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the card scan result from card.io and passes it to PaymentManager. The card is
        // null when no data came back or the scanResult extra is missing, for example when the
        // scan is cancelled.
        if (requestCode == PaymentManager.ACTIVITY_REQUEST_CARD_IO) {
            CreditCard creditCard = null;
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                creditCard = data.getParcelableExtra("io.card.payment.scanResult");
            }

            PaymentManager.cardIOActivityFinised(creditCard);
        }
    }


}
