/*
 * Keeps the signed-in passenger's session in one process-wide instance and runs the account flows
 * against the server: registration, login, password recovery, car types, nearby drivers, local
 * vouchers, reviews, stored card details and driver profiles. Every server step is asynchronous,
 * so its result arrives in an SQResult callback and the steps are chained; the caller's callback
 * runs last with an error string that equals SQError.NoErr on success. The fields Client,
 * carTypes, nearbyDrivers and CardDetails are shared caches that these flows fill and clear. Login
 * sets Client, and several methods read Client.id_client, so those need a logged-in client first.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.ArrayCallback;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.managers.commander.MultiDialogMessage;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.DriverRating;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.SQGetCar;
import driver.insoftdev.androidpassenger.serverQuery.SQGetCarTypes;
import driver.insoftdev.androidpassenger.serverQuery.SQGetDriver;
import driver.insoftdev.androidpassenger.serverQuery.SQGetMonitoringList;
import driver.insoftdev.androidpassenger.serverQuery.SQGetRatings;
import driver.insoftdev.androidpassenger.serverQuery.SQLoginRequest;
import driver.insoftdev.androidpassenger.serverQuery.SQPostReview;
import driver.insoftdev.androidpassenger.serverQuery.SQRegistrationRequest;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdateClient;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.card.SQDeleteCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQGetCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQPostCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQUpdateCardDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountManager
{
    /**
     * The logged-in client, or null when logged out; isLogged tests only this field. Registration,
     * login and a successful updateClientAccount set it, while logoutClient and a failed login
     * finish set it back to null.
     */
    public Client                       Client;

    /**
     * Cached car types. Once it is non-null, getCarTypes hands it back without a request. It is
     * assigned in getCarTypes from the filtered server response, and logoutClient empties and
     * nulls it so the next login loads it again.
     */
    public ArrayList<CarType>      carTypes;
    /**
     * A locale waiting to be applied. logoutClient passes it to DefaultsManager.changeLocale and
     * then sets it back to null, so the change takes effect only at logout.
     */
    public  String                      newLanguage;

    public Boolean                      profileUpdateInProgress = false;
    /**
     * Null until the first successful monitoring-list fetch. After that,
     * getNearbyDriversWithCompletionBlock returns this list directly and pushed updates are merged
     * into it; while it is null, pushed updates are ignored.
     */
    public ArrayList<DriverToCar>       nearbyDrivers = null;
    public Boolean                      didLogout = false;

    /**
     * The card last read, saved or updated through this class. Deleting the card on the server
     * sets it to null.
     */
    public CardDetails                  CardDetails;

    /**
     * Only the static INSTANCE initializer calls this. During that first call INSTANCE is still
     * null, so the check passes; any later construction finds INSTANCE already set and throws.
     */
    private  AccountManager()
    {
        // Prevent form the reflection api.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }

        // init has an empty body, so the new instance starts with every cache at its declared
        // default.
        init();
    }

    public Boolean isLogged()
    {
        if (Client == null)
            return false;
        return true;
    }

    /**
     * Created eagerly when the class is initialized; getInstance returns this same object to every
     * caller.
     */
    public static AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance()
    {
        return INSTANCE;
    }

    public void init()
    {

    }

    //region Registration

    public void                         registerClient(final Client registeringClient, final MapCallback completionBlock)
    {
        // default customization
        registeringClient.title = "Mr.";
        // These defaults overwrite fields on the caller's own object before it is sent. Any values
        // the caller put in these fields are lost, while fields not assigned here keep the
        // caller's values.
        registeringClient.news_subscribed = "0";
        registeringClient.postcode = "";
        registeringClient.street = "";
        registeringClient.city = "";
        registeringClient.residence_number = "";
        registeringClient.alternative_mobile = "";
        registeringClient.observations = "";
        registeringClient.online = "0";
        registeringClient.last_login = "";
        registeringClient.visit_number = "0";
        registeringClient.account_source = AppSettings.CSBookingSource;
        registeringClient.account_type = "personal";
        registeringClient.is_registered = "1";

        // Global settings must load before the registration request is built. If loading fails, no
        // request is sent and the caller gets the settings error with a null map.
        AppSettings.getInstance().initGlobalSettings(new MapCallback() {
            @Override
            public void onComplete(String error, Map results) {
                if (error.equals(SQError.NoErr))
                {
                    // On success the client returned by the server becomes Client, so the user
                    // counts as logged in once registration completes.
                    final SQRegistrationRequest request = new SQRegistrationRequest(AppSettings.getDefaultContext());
                    request.Start(registeringClient, new SQResult() {
                        @Override
                        public void onComplete() {
                            if (request.errorString.equals(SQError.NoErr))
                            {
                                NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerUserRegistered);
                                Client registeredClient = request.registeredClient;

                                Client = request.registeredClient;
                                // The new-client email is sent only after the notification
                                // templates have been fetched. The caller is answered only after
                                // the email step and gets the registration result, so a failed
                                // email never turns a successful registration into a failure.
                                SNotificationManager.getInstance().getNotificationTemplates(new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        SNotificationManager.getInstance().postEmailNotification(NotificationTemplate.EmailNewClient, null, new MapCallback() {
                                            @Override
                                            public void onComplete(String error, Map results) {
                                                // Client is reassigned from registeredClient, so after the email
                                                // step it is the registered client whatever happened
                                                // in between.
                                                Client = registeredClient;
                                                completionBlock.onComplete(request.errorString, null);
                                            }
                                        });
                                    }
                                });

                            }
                            else
                            {
                                completionBlock.onComplete(request.errorString, null);
                            }
                        }
                    });
                }
                else
                {
                    completionBlock.onComplete(error, null);
                }
            }
        });
    }

    //endregion

    //region Recover password

    public void                         recoverPasswordForEmail(String email, String code, final StringBlock completionBlock)
    {
        // The request carries empty credentials in place of any logged-in client's, because the
        // user recovering a password has no working login.
        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), 1);
        serverQuery.OverideCredentials("","");
        serverQuery.SetPath("recover_password");

        JSONObject postDict = new JSONObject();
        try {
            postDict.put("type", "client");
            postDict.put("type", "client");
            postDict.put("email", email);
            // The same endpoint serves both recovery steps. requestVerificationCode passes null
            // here for the first step, and validateVerificationCode passes the code the user
            // typed. JSONObject.NULL keeps the "code" key in the body with a JSON null value.
            if (code != null)
            {
                postDict.put("code", code);
            }
            else
            {
                postDict.put("code", JSONObject.NULL);
            }
        }
        catch (Exception e){}

        serverQuery.SetPostParams(postDict);
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                if (!serverQuery.errorString.equals(SQError.NoErr))
                {
                    // Only failures are rewritten, with a localized prefix and a newline, for
                    // example "Recover password request failed\n<server error>". A success string
                    // is left untouched, so callers can keep comparing it with SQError.NoErr.
                    serverQuery.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.recover_password_request_failed) + '\n' + serverQuery.errorString;
                }
                if (completionBlock != null)
                {
                    completionBlock.onComplete(serverQuery.errorString);
                }
            }
        });
        serverQuery.Start();
    }

    /**
     * Starts password recovery. A null callback returns at once and shows no dialog, because every
     * later step reports its result through that callback.
     */
    public void                         requestNewPassword( final StringBlock completionBlock)
    {
        if (completionBlock == null)
            return;

        // Holds the email of a recovery whose code is still pending. A successful validation
        // writes "" back. Empty or missing means the app asks for a new code; otherwise the user
        // chooses between requesting a new code and entering the pending one.
        final String lastEmail = DefaultsManager.readStringFromFile("passwordRecoveryEmail");

        if (lastEmail == null || lastEmail.equals(""))
        {
            requestVerificationCode(completionBlock);
        }
        else
        {
            GlobalNotifier.displayMultiDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.forgot_password), "",
                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_verification_code),
                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_verification_code), null, new MultiDialogCallback() {
                @Override
                public void onComplete(String result, List inputData) {
                    // The result is matched against the localized button titles. A result that
                    // matches neither button calls nothing, so the completion block is not called
                    // on that path.
                    if (result.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_verification_code)))
                    {
                        requestVerificationCode(completionBlock);
                    }
                    else if (result.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_verification_code)))
                    {
                        validateVerificationCode(lastEmail, completionBlock);
                    }
                }
            }, AppSettings.getDefaultContext());
        }
    }

    public void                         requestVerificationCode(final StringBlock completionBlock)
    {
        final String lastEmail = DefaultsManager.readStringFromFile("passwordRecoveryEmail");
        // A stored email is passed as the initial data for the single email field. When none is
        // stored, null is passed.
        ArrayList<String> inputData = null;

        if (lastEmail != null)
        {
            inputData = new ArrayList<String>();
            inputData.add(lastEmail);
        }

         MultiDialogMessage multiDialogMessage = new MultiDialogMessage();
         GlobalNotifier.displayUIDialog(multiDialogMessage

                .setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.recover_password))
                .setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_your_email_address))
                .setPositiveButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))
                .setNegativeButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel))
                .setInputFieldsNames(new ArrayList<String>() {{
                    add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email));
                }})
                .setInputFieldsData(inputData)
                .setCallback(new MultiDialogCallback() {
                    @Override
                    public void onComplete(String result, List inputData) {
                        if (result.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok)))
                        {
                            final String email = (String) inputData.get(0);
                            // The email is checked only after the dialog closes. An invalid
                            // address ends the flow, and the localized "enter a valid email"
                            // message is passed as the error string instead of showing the dialog
                            // again.
                            if (Utilities.validateEmail(email))
                            {
                                AccountManager.getInstance().recoverPasswordForEmail(email, null, new StringBlock() {
                                    @Override
                                    public void onComplete(String error) {
                                        if (error.equals(SQError.NoErr))
                                        {
                                            // On success the email is saved, so the next
                                            // requestNewPassword offers to enter the code, and the
                                            // saved login is cleared. After the user dismisses the
                                            // message, the code dialog opens for that same email.
                                            DefaultsManager.writeStringToFile(email, "passwordRecoveryEmail");
                                            AccountManager.getInstance().resetSavedUser();
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sucess),
                                                    LocalizationManager.getLocalizedStringCapitalized(R.string.a_code_has_been_sent_to_your_email_address),
                                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), new SQResult() {
                                                @Override
                                                public void onComplete() {
                                                    validateVerificationCode(email, completionBlock);
                                                }
                                            });
                                        }
                                        else
                                        {
                                            completionBlock.onComplete(error);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_valid_email_address));
                            }
                        }
                        else
                        {
                            // Any button other than OK counts as a cancel. The localized "you
                            // canceled" text is not SQError.NoErr, so callers handle it as an
                            // error.
                            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                        }
                    }
                }));
    }

    /**
     * Second recovery step: it asks for the emailed code and sends it with the email through
     * recoverPasswordForEmail. The email comes either from the stored pending recovery or from the
     * first step that just finished.
     */
    public void                         validateVerificationCode(final String email, final StringBlock completionBlock)
    {
        MultiDialogMessage multiDialogMessage = new MultiDialogMessage();
        GlobalNotifier.displayUIDialog(multiDialogMessage
                .setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.recover_password))
                .setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_verification_code))
                .setPositiveButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))
                .setNegativeButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel))
                .setInputFieldsNames(new ArrayList<String>() {{
                    add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.code));
                }})
                .setCallback(new MultiDialogCallback() {
                    @Override
                    public void onComplete(String result, List inputData) {
                        if (result.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok)))
                        {
                            final String code = (String) inputData.get(0);
                            AccountManager.getInstance().recoverPasswordForEmail(email, code, new StringBlock() {
                                @Override
                                public void onComplete(String error) {
                                    if (error.equals(SQError.NoErr))
                                    {
                                        // Writing "" clears the pending recovery, so the next
                                        // requestNewPassword skips the choice dialog and asks for
                                        // a new code.
                                        DefaultsManager.writeStringToFile("", "passwordRecoveryEmail");
                                        AccountManager.getInstance().resetSavedUser();
                                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sucess),
                                                LocalizationManager.getLocalizedStringCapitalized(R.string.your_new_password_has_been_sent_to_your_email_address),
                                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), new SQResult() {
                                            @Override
                                            public void onComplete() {
                                                // Here error equals SQError.NoErr. The caller is
                                                // told only after the user dismisses the success
                                                // message.
                                                completionBlock.onComplete(error);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        completionBlock.onComplete(error);
                                    }
                                }
                            });
                        }
                        else
                        {
                            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                        }
                    }
                }));
    }

    //endregion

    //region Login

    public void                         login(final String username, final String password, final  MapCallback resultCallback)
    {
        // Login runs as one chain: global settings, login request, card check, car types, and then
        // finishLoginRequestWithError. A failure at any step jumps straight to the finish with
        // that step's error, which nulls Client and posts the login-failed notification.
        AppSettings.getInstance().initGlobalSettings(new MapCallback() {
            @Override
            public void onComplete(String error, Map results) {
                if (error.equals(SQError.NoErr))
                {
                    final SQLoginRequest loginRequest = new SQLoginRequest(AppSettings.getDefaultContext());
                    loginRequest.Start(username, password, new SQResult() {
                        @Override
                        public void onComplete() {
                            if (loginRequest.errorString.equals(SQError.NoErr))
                            {
                                // Client must be set before the next steps, because getCreditCard
                                // reads Client.id_client and getCarTypes takes its credentials
                                // from Client. If a later step fails, the finish sets Client back
                                // to null.
                                Client = loginRequest.client;

                                // A shared continuation called from three branches of the card
                                // check. Its car-types error becomes the login result, so a
                                // car-types failure, such as the "all cars disabled" message,
                                // fails the whole login.
                                final SQResult getCarTypes = new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        getCarTypes(Client, new ArrayCallback() {
                                            @Override
                                            public void onComplete(String error, ArrayList results) {
                                                finishLoginRequestWithError(error, resultCallback);
                                            }
                                        });
                                    }
                                };

                                // The card is fetched on every login, and a successful fetch also
                                // fills the CardDetails cache. The result decides the flow only
                                // when CSLoginRequiresCreditCard is set; otherwise login always
                                // continues to car types.
                                AccountManager.getInstance().getCreditCard(new ObjectCallback() {
                                    @Override
                                    public void onComplete(String errorString, Object object)
                                    {
                                        if (AppSettings.getInstance().CSLoginRequiresCreditCard)
                                        {
                                            // No card, or a failed fetch, opens a dialog. Setup
                                            // reads a card through the payment manager, posts it
                                            // with saveCreditCard and continues on success. Cancel
                                            // finishes the login with the "credit card details
                                            // required" error.
                                            if (!errorString.equals(SQError.NoErr) || object == null)
                                            {
                                                GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card),
                                                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.setup),
                                                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new SQResult() {
                                                            @Override
                                                            public void onComplete() {
                                                                BookingManager.getPaymentManager().readUserCreditCard(new ObjectCallback() {
                                                                    @Override
                                                                    public void onComplete(String readAndSaveCardError, Object object) {
                                                                        if (readAndSaveCardError.equals(SQError.NoErr))
                                                                        {
                                                                            CardDetails cardDetails = (CardDetails) object;
                                                                            AccountManager.getInstance().saveCreditCard(cardDetails, new ObjectCallback() {
                                                                                @Override
                                                                                public void onComplete(String updateError, Object object)
                                                                                {
                                                                                    if (updateError.equals(SQError.NoErr))
                                                                                    {
                                                                                        getCarTypes.onComplete();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        finishLoginRequestWithError(updateError, resultCallback);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                        else
                                                                        {
                                                                            finishLoginRequestWithError(readAndSaveCardError, resultCallback);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }, new SQResult() {
                                                            @Override
                                                            public void onComplete() {
                                                                finishLoginRequestWithError(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card_details_required), resultCallback);
                                                            }
                                                        }, AppSettings.getDefaultContext());
                                            }
                                            else
                                            {
                                                getCarTypes.onComplete();
                                            }
                                        }
                                        else
                                        {
                                            getCarTypes.onComplete();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                finishLoginRequestWithError(loginRequest.errorString, resultCallback);
                            }
                        }
                    });
                }
                else
                {
                    finishLoginRequestWithError(error, resultCallback);
                }
            }
        });

    }

    /**
     * Finishes both success and failure. On SQError.NoErr it resets booking data, loads favorites,
     * saves the credentials and posts the login notification. Any other string nulls Client and
     * posts the login-failed notification. In both cases the completion gets the same string and a
     * null map.
     */
    private void                        finishLoginRequestWithError(String errorString, MapCallback completionBlock)
    {
        if (errorString.equals(SQError.NoErr))
        {
            BookingManager.getInstance().resetAllBookingData();
            FavoritesManager.getInstance().loadFavorites();
            // The saved credentials come from the Client object the server returned, not from the
            // username and password the user typed.
            saveUsername(Client.email, Client.password);
            NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogin);
        }
        else
        {
            Client = null;
            NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLoginFailed);
        }

        if (completionBlock != null)
        {
            completionBlock.onComplete(errorString, null);
        }
    }

    //endregion

    //region User storage

    public void                         saveUsername(String username, String password)
    {
        DefaultsManager.saveUser(username, password);
    }

    public void 						resetSavedUser()
    {
        DefaultsManager.resetSavedUser();
    }

    //endregion

    //region Car types

    public void                         getCarTypes(Client requestingClient, final ArrayCallback completionBlock)
    {
        // A cached list is returned at once, with no request, and requestingClient is not used.
        // Because logoutClient nulls the cache, the first call after a login fetches again.
        if (carTypes != null)
        {
            completionBlock.onComplete(SQError.NoErr, carTypes);
            return;
        }

        final SQGetCarTypes request = new SQGetCarTypes(AppSettings.getDefaultContext());
        // The request authenticates with the requesting client's stored email and password, not
        // with a saved login.
        request.OverideCredentials(requestingClient.email, requestingClient.password);
        request.Start(requestingClient, new SQResult() {
            @Override
            public void onComplete() {
                // After a successful request, a non-empty allow list keeps only the listed types, in
                // the server's order, and each at most once. Example: server returns A, B, C and the
                // allowed ids are [C, A]; carTypes becomes [A, C].
                if (request.errorString.equals(SQError.NoErr) && AppSettings.getInstance().CSAllowedCarTypes != null && AppSettings.getInstance().CSAllowedCarTypes.size() > 0)
                {
                    // filter car types
                    carTypes = new ArrayList<>();
                    for (CarType someCar: request.carTypes)
                    {
                        for (String id_car_type: AppSettings.getInstance().CSAllowedCarTypes)
                        {
                            if(id_car_type.equals(someCar.id_type))
                            {
                                carTypes.add(someCar);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Runs when the request failed or no non-empty allow list exists. With an
                    // empty allow list the error becomes the localized "all cars disabled" text,
                    // and this replaces even a success, so callers see a failure. On this branch
                    // carTypes keeps its earlier value.
                    if (AppSettings.getInstance().CSAllowedCarTypes.size() == 0)
                    {
                        request.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_cars_disabled);
                    }
                }

                if (completionBlock != null)
                {
                    // The field itself is passed, not a copy, so callers that keep it hold the
                    // same list that logoutClient later empties.
                    completionBlock.onComplete(request.errorString, carTypes);
                }
            }
        });
    }

    /**
     * Searches the cached list one entry at a time by id_type and returns the first match. It
     * returns null when nothing is cached or no entry matches; it never sends a request.
     */
    public CarType                      getCarType(String id_type)
    {
        if (carTypes != null)
        {
            for (CarType type: carTypes)
            {
                if (type.id_type.equals(id_type))
                    return type;
            }
        }
        return null;
    }

    //endregion

    //region Reset
    public void                         logoutClient()
    {
        // The list is emptied before the field is nulled. Anyone still holding the list from a
        // getCarTypes callback therefore sees an empty list, not a stale one.
        if (carTypes != null)
            carTypes.clear();
        Client = null;
        carTypes = null;

        if (newLanguage != null)
        {
            DefaultsManager.changeLocale(newLanguage);
            DefaultsManager.changeLocale(newLanguage);
            newLanguage = null;
        }

        // Only Client, carTypes and newLanguage are reset here. nearbyDrivers and CardDetails keep
        // their values after logout.
        NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogout);
    }

    //endregion

    //region Monitoring list

    public void                         getNearbyDriversWithCompletionBlock(final ObjectCallback completionBlock)
    {
        // Once a list exists it is returned at once; pushed updates through
        // updateNearbyDriversForMonitoringList keep it current. A null callback is allowed on
        // every path.
        if (nearbyDrivers != null)
        {
            if (completionBlock != null)
            {
                completionBlock.onComplete(SQError.NoErr, nearbyDrivers);
            }
            return;
        }

        final SQGetMonitoringList getMonitoringList = new SQGetMonitoringList(AppSettings.getDefaultContext());
        getMonitoringList.Start(new SQResult() {
            @Override
            public void onComplete() {
                if (getMonitoringList.errorString.equals(SQError.NoErr))
                {
                    // The list is rebuilt only after a successful request. Each record is parsed
                    // with Gson, id_driver is taken from the record's "id" (default "0"), and only
                    // drivers whose online equals "1" are kept. A record that fails to parse, or
                    // has no online value, throws inside the try and is skipped.
                    nearbyDrivers = new ArrayList<DriverToCar>();

                    for (int i = 0; i < getMonitoringList.records.length(); i++) {
                        JSONObject driverToCarJson = getMonitoringList.records.optJSONObject(i);
                        try {
                            Gson gson = new Gson();
                            DriverToCar driverToCar = gson.fromJson(driverToCarJson.toString(), DriverToCar.class);
                            driverToCar.id_driver = driverToCarJson.optString("id", "0");
                            if (driverToCar.online.equals("1"))
                            {
                                nearbyDrivers.add(driverToCar);
                            }
                        }
                        catch (Exception e){}

                    }

                    // When a pickup location is set, the nearest driver is recomputed and
                    // broadcast before the caller's callback runs.
                    Location pickupLocation = BookingManager.getInstance().getPickupLocation();
                    if (pickupLocation != null)
                    {
                        findNearestDriverAndNotify(true, pickupLocation.getLatitude(), pickupLocation.getLongitude());
                    }
                }

                if (completionBlock != null)
                {
                    // If the request failed, nearbyDrivers is still null and null is passed with the error.
                    completionBlock.onComplete(getMonitoringList.errorString, nearbyDrivers);
                }
            }
        });
    }

    /**
     * Entry point for a pushed monitoring-list payload; it only forwards the payload to the merge
     * below.
     */
    public void                             monitoringListUpdated(JSONObject monitoringList)
    {
        updateNearbyDriversForMonitoringList(monitoringList);
    }

    /**
     * Merges a payload whose "DriverToCar" object is keyed by id_driver_to_car. Known drivers are
     * updated in place by Jackson, and their keys are removed from the payload, so the keys left
     * over are new drivers. Drivers that go offline are collected and removed after the loop,
     * because removing them during the for-each would throw ConcurrentModificationException.
     */
    public void                             updateNearbyDriversForMonitoringList(JSONObject monitoringList)
    {
        if (nearbyDrivers != null)
        {
            List<DriverToCar> offlineDrivers = new ArrayList<DriverToCar>();

            JSONObject driverToCarList = monitoringList.optJSONObject("DriverToCar");
            if (driverToCarList != null)
            {
                Gson gson = new Gson();
                ObjectMapper mapper = new ObjectMapper();

                for (DriverToCar driverToCar: nearbyDrivers)
                {
                    try
                    {
                        JSONObject updatedDriverToCar = driverToCarList.optJSONObject(driverToCar.id_driver_to_car);
                        if (updatedDriverToCar != null)
                        {
                            // readerForUpdating writes the JSON fields onto the existing object,
                            // so fields missing from the update keep their old values and the
                            // object stays at the same place in the list.
                            ObjectReader driverToCarObjectReader = mapper.readerForUpdating(driverToCar);
                            driverToCarObjectReader.readValue(updatedDriverToCar.toString());
                            // This removes the key from the caller's JSONObject, so the payload
                            // passed in is changed by this method.
                            driverToCarList.remove(driverToCar.id_driver_to_car);

                            if (driverToCar.online != null && driverToCar.online.equals("0"))
                            {
                                offlineDrivers.add(driverToCar);
                            }
                        }
                    }
                    catch (Exception e){}
                }

                // add new drivers
                Iterator<?> keys = driverToCarList.keys();

                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    try
                    {
                        // Drivers found only in the update are appended as parsed. The online
                        // filter and the id_driver copy from the initial fetch are not applied to
                        // them.
                        DriverToCar newDriverToCar = gson.fromJson(driverToCarList.getJSONObject(key).toString(), DriverToCar.class);
                        nearbyDrivers.add(newDriverToCar);
                    }
                    catch (Exception e){}
                }

                // Offline drivers are removed only here, after iteration. Drivers that fail to
                // parse stay out of the list.
                nearbyDrivers.removeAll(offlineDrivers);

                Location pickupLocation = BookingManager.getInstance().getPickupLocation();
                if (pickupLocation != null)
                {
                    findNearestDriverAndNotify(true, pickupLocation.getLatitude(), pickupLocation.getLongitude());
                }

                // Listeners are notified only after the merge and the nearest-driver update, so
                // they read the final list.
                NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerNearbyDrivers);
            }
        }
    }

    /**
     * Picks the driver closest to the given point by Location.distanceTo, in meters, skipping
     * drivers with a null or empty lat or lng. It returns {"driver": <driver JSON>, "distance":
     * "<meters>"}, or null when there is no list or no driver qualifies. When notifi is true, it
     * also posts that JSON as a string, or null.
     */
    public JSONObject                      findNearestDriverAndNotify(boolean notifi, double lat, double lng)
    {

        if (nearbyDrivers == null)
            return null;

        Location targetLocation = new Location("");
        targetLocation.setLatitude(lat);
        targetLocation.setLongitude(lng);

        DriverToCar nearestDriver = null;
        Double distance = null;

        for (DriverToCar driverToCar: nearbyDrivers)
        {
            if (driverToCar.lat != null && !driverToCar.lat.equals("") &&
                    driverToCar.lng != null && !driverToCar.lng.equals(""))
            {
                Location driverToCarLocation = new Location("");
                // parseDouble throws on text that is not a number, and nothing here catches it, so
                // the exception reaches the caller.
                driverToCarLocation.setLatitude(Double.parseDouble(driverToCar.lat));
                driverToCarLocation.setLongitude(Double.parseDouble(driverToCar.lng));

                if (nearestDriver != null)
                {
                    Location nearestDriverToCarLocation = new Location("");
                    nearestDriverToCarLocation.setLatitude(Double.parseDouble(nearestDriver.lat));
                    nearestDriverToCarLocation.setLongitude(Double.parseDouble(nearestDriver.lng));

                    // The comparison is strict, so on a tie the earlier driver stays. Example:
                    // with drivers 500 m and then 300 m from the target, the first becomes nearest
                    // with distance 500.0, then the second replaces it with 300.0.
                    if (driverToCarLocation.distanceTo(targetLocation) < nearestDriverToCarLocation.distanceTo(targetLocation))
                    {
                        nearestDriver = driverToCar;
                        distance = Double.valueOf(driverToCarLocation.distanceTo(targetLocation));
                    }
                }
                else
                {
                    nearestDriver = driverToCar;
                    distance = Double.valueOf(driverToCarLocation.distanceTo(targetLocation));
                }
            }
        }

        JSONObject notification = null;
        String notificationString = null;
        if (nearestDriver != null)
        {
            notification = new JSONObject();

            try
            {
                notification.put("driver", new JSONObject(new Gson().toJson(nearestDriver)));
                // The distance is stored as a string built from a Double, for example "300.0", not
                // as a JSON number.
                notification.put("distance", "" + distance);
                notificationString = notification.toString();
            }
            catch (Exception e)
            {
            }
        }

        if (notifi)
            NotificationCenter.postNotification(NotificationCenter.CSAccountManagerNearestDriver, notificationString);

        // The JSON is returned even when notifi is false, so callers can query the nearest driver
        // without broadcasting it.
        return notification;
    }

    //endregion

    //region Client

    public void                             updateClientAccount(final Client newClient, final ObjectCallback completionBlock)
    {
        // Sends Client.id_client, so a client must be logged in. Client is replaced only on
        // success. The callback receives Client, which after a failure is still the old, unchanged
        // client.
        final SQUpdateClient request = new SQUpdateClient(AppSettings.getDefaultContext());
        request.Start(Client.id_client, newClient, new SQResult() {
            @Override
            public void onComplete() {
                if (request.errorString.equals(SQError.NoErr))
                {
                    Client = newClient;
                }

                if (completionBlock != null)
                {
                    completionBlock.onComplete(request.errorString, Client);
                }
            }
        });
    }

    //endregion

    //region Vouchers

    public void                             checkActiveVoucher()
    {
        // Vouchers live in local storage through DefaultsManager, and active_local of 1 marks the
        // voucher in use. This picks the first active voucher and the first valid one, then makes
        // a valid voucher primary.
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        Voucher activeVoucher = null;
        Voucher validVoucher = null;

        // Example: with stored [A valid, B active but invalid], A becomes validVoucher, B becomes
        // activeVoucher, and the loop ends with no break. B is invalid, so A is made primary. With
        // [A active and valid], the loop breaks at once, validVoucher stays null and nothing
        // changes.
        for (Voucher someVoucher: vouchers)
        {
            if (someVoucher.active_local.equals(1))
            {
                activeVoucher = someVoucher;
                if (someVoucher.isValidVoucher())
                    break;
            }
            if (someVoucher.isValidVoucher() && validVoucher == null)
            {
                validVoucher = someVoucher;

                if (activeVoucher != null)
                    break;
            }
        }

        // Both branches make the valid voucher found primary whenever there is one. With no valid
        // voucher nothing is written, so an invalid active voucher stays active.
        if (activeVoucher == null || activeVoucher.isValidVoucher())
        {
            if (validVoucher != null)
            {
                getInstance().setPrimaryVoucher(validVoucher);
            }
        }
        else if (validVoucher != null)
        {
            getInstance().setPrimaryVoucher(validVoucher);
        }
    }

    /**
     * Marks every stored voucher inactive and the target active, matching by code. If a stored
     * voucher has the same code, the target takes over its local discount and use counts and
     * replaces it at the same index; otherwise the target is appended. The list is then saved and
     * returned.
     */
    public ArrayList<Voucher>               setPrimaryVoucher(Voucher targetVoucher)
    {
        Voucher foundVoucher = null;
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        for (Voucher voucher: vouchers)
        {
            voucher.active_local = 0;
            if (voucher.code.equals(targetVoucher.code))
                foundVoucher = voucher;
        }

        targetVoucher.active_local = 1;
        if (foundVoucher != null)
        {
            // Keeping the local counters means that choosing an already known voucher again does
            // not reset its use count or its accumulated discount.
            targetVoucher.discount_local = foundVoucher.discount_local;
            targetVoucher.uses_local = foundVoucher.uses_local;
            vouchers.set(vouchers.indexOf(foundVoucher), targetVoucher);
        }
        else
        {
            vouchers.add(targetVoucher);
        }

        DefaultsManager.setVouchers(vouchers);

        return vouchers;
    }

    /**
     * Returns the first stored voucher whose active_local is 1, or null when none is active. It
     * reads fresh from storage on each call.
     */
    public Voucher                          getActiveVoucher()
    {
        Voucher voucher = null;
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        for (Voucher someVoucher: vouchers)
        {
            if (someVoucher.active_local.equals(1))
            {
                voucher = someVoucher;
                break;
            }
        }

        return voucher;
    }

    /**
     * Only the first voucher with a matching code changes: it is marked inactive with status "0",
     * and the list is saved back. If no code matches, the unchanged list is still saved.
     */
    public void                             deactivateVoucher(Voucher voucher)
    {
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        for (Voucher someVoucher: vouchers)
        {
            if (voucher.code.equals(someVoucher.code))
            {
                someVoucher.active_local = 0;
                someVoucher.status = "0";
                break;
            }
        }

        DefaultsManager.setVouchers(vouchers);
    }

    /**
     * Sets status back to "1" but leaves active_local at 0, so a reactivated voucher becomes the
     * one in use only after setPrimaryVoucher.
     */
    public void                             reactivateVoucher(Voucher voucher)
    {
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        for (Voucher someVoucher: vouchers)
        {
            if (voucher.code.equals(someVoucher.code))
            {
                someVoucher.active_local = 0;
                someVoucher.status = "1";
                break;
            }
        }

        DefaultsManager.setVouchers(vouchers);
    }

    /**
     * Matches by id_voucher, not by code, and also marks the voucher inactive. Example: uses_local
     * 2, discount_local 5.0 and discount "3.5" give 3 and 8.5. If discount cannot be parsed, the
     * use is still counted but the discount stays the same.
     */
    public void                             incrementUsesForVoucherWithID(String id_voucher, String discount)
    {
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        for (Voucher someVoucher: vouchers)
        {
            if (someVoucher.id_voucher.equals(id_voucher))
            {
                someVoucher.active_local = 0;
                someVoucher.uses_local += 1;
                try
                {
                    someVoucher.discount_local += Double.parseDouble(discount);
                }
                catch (Exception e)
                {

                }

                break;
            }
        }

        DefaultsManager.setVouchers(vouchers);
    }

    //endregion

    //region Send notifications

    public void                             readyForPickup(Booking_Obj bookingObj, final StringBlock completion)
    {
        ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), 1);
        // The booking id goes into the path, so booking "123" gives "client/pir/123". On failure
        // the error is prefixed with the localized "cannot send notification" text.
        serverQuery.SetPath("client/pir/" + bookingObj.Booking.id_booking);
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                if (!serverQuery.errorString.equals(SQError.NoErr))
                {
                    serverQuery.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_send_notification) + '\n' + serverQuery.errorString;
                }
                if (completion != null)
                    completion.onComplete(serverQuery.errorString);
            }
        });
        serverQuery.Start();
    }

    //endregion

    //region Reviews
    public void                             rateJourneyForBooking(String id_booking)
    {
        // A null id does nothing. The booking is fetched for the current Client, and the rating
        // dialog opens only when the fetch succeeds and returns at least one booking; otherwise
        // nothing is shown and no error is reported.
        if (id_booking != null)
        {
            SQGetBookings getBookings = new SQGetBookings(AppSettings.getDefaultContext());
            ArrayList<String> bookingIDs = new ArrayList<String>();
            bookingIDs.add(id_booking);
            getBookings.StartFetchingBookingsWithIDs(Client.id_client, bookingIDs, new SQResult() {
                @Override
                public void onComplete() {
                    if (getBookings.errorString.equals(SQError.NoErr) && getBookings.bookings.size() > 0)
                    {
                        Booking_Obj targetBooking = getBookings.bookings.get(0);
                        rateJourneyForBooking(targetBooking);
                    }
                }
            });
        }
    }

    /**
     * Builds and shows the review dialog on the default activity. Submit reads the comment and
     * both rating bars, posts the review through addReview, and shows a success or warning
     * message; Cancel only closes the dialog.
     */
    public void                             rateJourneyForBooking(final Booking_Obj bookingObj)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppSettings.getDefaultActivity());

        View dialogLayout = AppSettings.getDefaultActivity().getLayoutInflater().inflate(R.layout.add_review_layout, null);
        // Set up the buttons
        builder.setView(dialogLayout)
            .setPositiveButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.submit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Dialog d = (Dialog) dialog;
                    EditText editText = d.findViewById(R.id.clientReviewEditText);
                    RatingBar driverRatingBar = d.findViewById(R.id.driverReviewRatingBar);
                    RatingBar experienceRatingBar = d.findViewById(R.id.overallExperienceRatingBar);

                    DriverRating someRating = new DriverRating();
                    someRating.id_booking = bookingObj.Booking.id_booking;
                    // The client id is read from the singleton when Submit is tapped, not when the
                    // dialog was built.
                    someRating.id_client = AccountManager.getInstance().Client.id_client;
                    someRating.id_driver = bookingObj.Driver.id_driver;

                    someRating.feed_back = editText.getText().toString();
                    // Star ratings are doubled before sending, so 4.5 stars becomes "9.0".
                    someRating.driver_rating = "" + driverRatingBar.getRating()*2.0;
                    someRating.service_rating = "" + experienceRatingBar.getRating()*2.0;

                    AccountManager.getInstance().addReview(someRating, new MapCallback() {
                        @Override
                        public void onComplete(String error, Map result) {
                            if (error.equals(SQError.NoErr))
                            {
                                GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.rating_saved));
                            }
                            else
                            {
                                GlobalNotifier.displayWarningMessage(error);
                            }
                        }
                    });
                }
            })
            .setNegativeButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        // The labels are set on the inflated layout before create, because this same view is the
        // one the builder will show.
        TextView commentLabel = dialogLayout.findViewById(R.id.writeCommentLabel);
        TextView experienceLabel = dialogLayout.findViewById(R.id.overallExperienceLabel);
        TextView driverLabel = dialogLayout.findViewById(R.id.driverLabel);

        commentLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.additional_information));
        experienceLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.overall_experience));
        driverLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.driver));

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.overall_experience));

        dialog.show();
    }

    /**
     * Posts the rating and passes the request's error string, with a null map, to the callback.
     */
    public void                             addReview(DriverRating driverRating, final MapCallback completionBlock)
    {
        final SQPostReview request = new SQPostReview(AppSettings.getDefaultContext());
        request.Start(driverRating, new SQResult() {
            @Override
            public void onComplete() {
                completionBlock.onComplete(request.errorString, null);
            }
        });
    }

 //endregion

    //region Card details

    public void                             updateCreditCard(final CardDetails cardDetails, final ObjectCallback completionBlock)
    {
        // The card is encrypted before it is sent. If encryption returns null, no request is made
        // and the callback gets a combined localized error with a null card.
        SCCardDetails encryptedCard = EncryptionManager.encryptCard(cardDetails);

        if (encryptedCard != null)
        {
            final SQUpdateCardDetails updateCardDetails = new SQUpdateCardDetails(AppSettings.getDefaultContext());
            updateCardDetails.Start(encryptedCard, new SQResult() {
                @Override
                public void onComplete() {
                    if (updateCardDetails.errorString.equals(SQError.NoErr))
                    {
                        // On success the server-assigned ids are copied onto the caller's object,
                        // which then becomes the cached CardDetails. The callback receives that
                        // same object even on failure, just without new ids.
                        cardDetails.id_card = updateCardDetails.updatedCard.id_card;
                        cardDetails.id_client = updateCardDetails.updatedCard.id_client;
                        CardDetails = cardDetails;
                    }

                    if (completionBlock != null)
                    {
                        completionBlock.onComplete(updateCardDetails.errorString, cardDetails);
                    }
                }
            });
        }
        else
        {
            if (completionBlock != null)
            {
                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save_credit_card_details_failed) + '\n' +
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
            }
        }
    }

    /**
     * Same steps as updateCreditCard, but it creates a card through the post request and reads the
     * ids from savedCard. Login's card setup flow calls this.
     */
    public void                             saveCreditCard(final CardDetails cardDetails, final ObjectCallback completionBlock)
    {
        SCCardDetails encryptedCard = EncryptionManager.encryptCard(cardDetails);

        if (encryptedCard != null)
        {
            final SQPostCardDetails postCardDetails = new SQPostCardDetails(AppSettings.getDefaultContext());
            postCardDetails.Start(encryptedCard, new SQResult() {
                @Override
                public void onComplete() {
                    if (postCardDetails.errorString.equals(SQError.NoErr))
                    {
                        cardDetails.id_card = postCardDetails.savedCard.id_card;
                        cardDetails.id_client = postCardDetails.savedCard.id_client;
                        CardDetails = cardDetails;
                    }

                    if (completionBlock != null)
                    {
                        completionBlock.onComplete(postCardDetails.errorString, cardDetails);
                    }
                }
            });
        }
        else
        {
            if (completionBlock != null)
            {
                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save_credit_card_details_failed) + '\n' +
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), null);
            }
        }
    }

    public void                             getCreditCard(final ObjectCallback completionBlock)
    {
        final SQGetCardDetails getCardDetails = new SQGetCardDetails(AppSettings.getDefaultContext());
        // Needs a logged-in Client. On success the card is decrypted and cached. If decryption
        // returns null, the success becomes a localized "cannot understand server response" error,
        // and the callback gets a null card.
        getCardDetails.Start(Client.id_client, new SQResult() {
            @Override
            public void onComplete() {
                CardDetails cardDetails = null;

                if (getCardDetails.errorString.equals(SQError.NoErr))
                {
                    SCCardDetails encryptedCard = getCardDetails.card;
                    cardDetails = EncryptionManager.decryptCard(encryptedCard);
                    if (cardDetails != null)
                    {
                        CardDetails = cardDetails;
                    }
                    else
                    {
                        getCardDetails.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_credit_card_failed) + '\n' +
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (completionBlock != null)
                {
                    completionBlock.onComplete(getCardDetails.errorString, cardDetails);
                }
            }
        });
    }

    /**
     * Deletion runs through continuations that are started by calling onComplete directly: a
     * setting check, an optional confirmation, an optional active-booking check, and then the
     * delete request. If deletion is disabled, the caller gets the "cannot delete card" message
     * with no request.
     */
    public void                             deleteCreditCard(final String id_card, final StringBlock completionBlock)
    {
        if (AppSettings.getInstance().CSCreditCardDeletionEnabled)
        {
            final SQResult continueDeletion = new SQResult() {
                @Override
                public void onComplete() {
                    final SQResult deleteCard = new SQResult() {
                        @Override
                        public void onComplete() {
                            final SQDeleteCardDetails deleteCardDetails = new SQDeleteCardDetails(AppSettings.getDefaultContext());
                            deleteCardDetails.Start(id_card, new SQResult() {
                                @Override
                                public void onComplete() {
                                    // Once the server has deleted it, the cached card is dropped.
                                    // If login requires a card, the client is also logged out.
                                    if (deleteCardDetails.errorString.equals(SQError.NoErr))
                                    {
                                        // Once the server has deleted the card, the cache is
                                        // cleared. When login requires a card, the client is also
                                        // logged out.
                                        CardDetails = null;
                                        if (AppSettings.getInstance().CSLoginRequiresCreditCard)
                                        {
                                            logoutClient();
                                        }
                                    }

                                    if (completionBlock != null)
                                    {
                                        completionBlock.onComplete(deleteCardDetails.errorString);
                                    }
                                }
                            });
                        }
                    };

                    if (AppSettings.getInstance().CSCreditCardDeletionChecksActiveBookings)
                    {
                        // Bookings in any of these statuses count as active, and one such booking
                        // blocks deletion. If the booking fetch itself fails, deletion is blocked
                        // too, with an "unexpected error" message.
                        ArrayList activeStatuses = new ArrayList() {{
                            add(CSBookingStatus.Unallocated);
                            add(CSBookingStatus.Allocated);
                            add(CSBookingStatus.PreAllocated);
                            add(CSBookingStatus.Confirmed);
                            add(CSBookingStatus.DOW);
                            add(CSBookingStatus.DAP);
                            add(CSBookingStatus.POB);
                        }};
                        SQGetBookings getBookings = new SQGetBookings(AppSettings.getDefaultContext());
                        getBookings.StartFetchingBookingsWithStatuses(Client.id_client, activeStatuses, new SQResult() {
                            @Override
                            public void onComplete() {
                                if (!getBookings.errorString.equals(SQError.NoErr))
                                {
                                    if (completionBlock != null)
                                    {
                                        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sorry_you_cannot_delete_card) + '\n' +
                                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                    }
                                }
                                else
                                {
                                    if (getBookings.bookings.size()> 0)
                                    {
                                        if (completionBlock != null)
                                        {
                                            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sorry_you_cannot_delete_card) + '\n' +
                                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.try_again_after_bookings_are_completed));
                                        }
                                    }
                                    else
                                    {
                                        deleteCard.onComplete();
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        deleteCard.onComplete();
                    }
                }
            };

            if (AppSettings.getInstance().CSLoginRequiresCreditCard || AppSettings.getInstance().CSBookRequiresCreditCard)
            {
                final String title = LocalizationManager.getLocalizedStringCapitalized(R.string.credit_card);
                final String deleteTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.delete);
                final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);
                String message = "";
                // When both settings are on, the login-requirement message wins, because the
                // booking-requirement branch is an else-if.
                if (AppSettings.getInstance().CSLoginRequiresCreditCard)
                {
                    message = (LocalizationManager.getLocalizedStringCapitalized(R.string.login_requires_credit_card) + '\n' +
                            LocalizationManager.getLocalizedStringCapitalized(R.string.you_can_always_re_enter_them_later));
                }
                else if (AppSettings.getInstance().CSBookRequiresCreditCard)
                {
                    message = (LocalizationManager.getLocalizedStringCapitalized(R.string.book_requires_credit_card) + '\n' +
                            LocalizationManager.getLocalizedStringCapitalized(R.string.you_can_always_re_enter_them_later));

                }
                GlobalNotifier.displayMultiDialog(title, message,
                        deleteTitle, cancelTitle, null, new MultiDialogCallback() {
                    @Override
                    public void onComplete(String result, List inputData) {
                        // Only the Delete title continues. Any other result counts as a cancel and
                        // reports the localized "you canceled" text.
                        if (result.equals(deleteTitle))
                        {
                            continueDeletion.onComplete();
                        }
                        else if (completionBlock != null)
                        {
                            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalized(R.string.you_canceled));
                        }
                    }
                }, AppSettings.getDefaultContext());
            }
            else
            {
                continueDeletion.onComplete();
            }
        }
        else if (completionBlock != null)
        {
            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalized(R.string.sorry_you_cannot_delete_card));
        }
    }

    public void                             getTermsAndConditions(final ObjectCallback callback)
    {
        // Fetches the terms page. The content is "" when the request fails or the response has no
        // "records" object, so the callback always gets a string together with the error.
        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), 0);
        serverQuery.SetPath("page/terms");
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                String content = "";
                if (serverQuery.errorString.equals(SQError.NoErr))
                {
                    JSONObject records = serverQuery.serverResponse.optJSONObject("records");
                    if (records != null)
                    {
                        content = records.optString("content", "");
                    }
                }

                if (callback != null)
                {
                    callback.onComplete(serverQuery.errorString, content);
                }
            }
        });
        serverQuery.Start();
    }

    //endregion

    //region Driver profile

    public void                             getDriverProfile(final DriverToCar driverToCar, final ObjectCallback callback)
    {
        // Chains three requests: driver, then car, then ratings. A driver or car failure ends the
        // chain with that error and a null driver. A ratings failure is not reported; the driver
        // just gets an empty ratings list. A null driverToCar returns an error string without any
        // request.
        if (driverToCar != null)
        {
            final SQGetDriver getDriver = new SQGetDriver(AppSettings.getDefaultContext());
            getDriver.Start(driverToCar.id_driver, new SQResult() {
                @Override
                public void onComplete() {
                    if (getDriver.errorString.equals(SQError.NoErr))
                    {
                        SQGetCar getCar = new SQGetCar(AppSettings.getDefaultContext());
                        getCar.Start(driverToCar.id_car, new SQResult() {
                            @Override
                            public void onComplete() {
                                if (getCar.errorString.equals(SQError.NoErr))
                                {
                                    getDriver.driver.activeCar = getCar.car;

                                    SQGetRatings getRatings = new SQGetRatings(AppSettings.getDefaultContext());
                                    getRatings.Start(getDriver.driver.id_driver, new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            if (getRatings.errorString.equals(SQError.NoErr))
                                            {
                                                getDriver.driver.setRatings(getRatings.ratings);
                                            }
                                            else
                                            {
                                                getDriver.driver.setRatings(new ArrayList<>());
                                            }
                                            getDriver.driver.activeDriverToCar = driverToCar;
                                            // The picture URL is AppSettings.documentsURL() joined
                                            // directly with the driver's picture value, with no
                                            // separator added here.
                                            getDriver.driver.complete_picture_url = AppSettings.documentsURL() + getDriver.driver.picture;

                                            if (callback != null)
                                            {
                                                callback.onComplete(SQError.NoErr, getDriver.driver);
                                            }
                                        }
                                    });


                                }
                                else
                                {
                                    if (callback != null)
                                    {
                                        callback.onComplete(getCar.errorString, null);
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        if (callback != null)
                        {
                            callback.onComplete(getDriver.errorString, null);
                        }
                    }
                }
            });
        }
        else
        {
            if (callback != null)
            {
                callback.onComplete("null imput", null);
            }
        }
    }

    //endregion

}
