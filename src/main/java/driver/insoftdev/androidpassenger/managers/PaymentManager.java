/*
 * Takes payment for one or more bookings: the user picks a method from a shared static list, the
 * price is quoted again, and payWith picks a cash, PayPal, Braintree or Instapago flow by the
 * method's name, or for taxi-regime bookings goes straight to the status update. A successful
 * gateway flow writes Payment.order_id and payment_status into each current booking and calls
 * updateCurrentBookingsPayment. That method sends one update per booking and answers the finished
 * block kept by payWith. Failures go through paymentFailedForBookings, which offers retry, a
 * change of method or cancel. Card data comes from the stored account card or from a card.io scan,
 * whose result returns through the static cardIOActivityFinised into a static pending callback.
 * PayPal and Braintree results also come back through static methods that forward to the instance
 * last passed through payWith, so payWith must run before those results arrive.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.CardBuilder;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import driver.insoftdev.androidpassenger.Config;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.fragments.SimpleWebViewDialogFragment;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.PaymentMethodCallback;
import driver.insoftdev.androidpassenger.interfaces.PriceCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCreditCard;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBraintreeToken;
import driver.insoftdev.androidpassenger.serverQuery.SQPostBraintreeNonce;
import driver.insoftdev.androidpassenger.serverQuery.SQPostInstapagoPayment;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdatePayment;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each instance holds the state of one payment run in its fields, shared by the nested
 * asynchronous callbacks. The static members carry the card.io, PayPal and Braintree results back
 * in, and also hold the method list used by every instance.
 */
public class PaymentManager {
    /**
     * Payment methods offered to the user, in picker order. selectPaymentMethod maps a picked
     * index straight back into this list, so its order must not change while a picker is open.
     * Null unless assigned.
     */
    static ArrayList<PaymentMethod> paymentMethods;

    //region static helpers
    private static PaymentManager activePaymentManagerInstance;
    /**
     * Built anew by each payWithPayPal call and given to both the PayPal service and the payment
     * activity, so both use the same client id and environment.
     */
    private static PayPalConfiguration payPalConfiguration;
    /**
     * Pending continuation for a card.io scan. readUserCreditCard sets it, cardIOActivityFinised
     * fires it, and it clears itself after running. A second read started before the first returns
     * replaces it, so only the latest caller is answered.
     */
    private static ObjectCallback cardIOReadCreditCard = null;

    /**
     * Stores the given list itself as the shared list read by the picker and by
     * getFriendlyPaymentNameFor.
     */
    public static void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        PaymentManager.paymentMethods = paymentMethods;
    }

    public static ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Builds the short card label used in dialogs: the redacted number, a space, then expiry month
     * and year joined by a slash as stored, with no padding added here.
     */
    public static String getDetailsStringFromCard(SCCreditCard card) {
        return card.redactedCardNumber() + " " + card.expiryMonth + "/" + card.expiryYear;
    }

    /**
     * Finds the display name of a method by its internal name, comparing both sides in lower case
     * so that mixed-case and lower-case spellings match; the first match wins. Falls back to the
     * localized unknown text when the list is null or nothing matches. name must be non-null
     * whenever the list is set, because toLowerCase is called on it.
     */
    public String getFriendlyPaymentNameFor(String name) {
        String friendlyName = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown);
        if (paymentMethods != null) {
            for (PaymentMethod pMethod : paymentMethods) {
                if (pMethod.name.toLowerCase().equals(name.toLowerCase())) {
                    friendlyName = pMethod.friendlyName;
                    break;
                }
            }
        }

        return friendlyName;
    }

    /**
     * Same label as the SCCreditCard overload, built from the account card model's expiry_month
     * and expiry_year strings.
     */
    public static String getDetailsStringFromCard(CardDetails card) {
        return card.getRedactedCardNumber() + " " + card.expiry_month + "/" + card.expiry_year;
    }
    //endregion

    //region properties
    private ObjectCallback PaymentManagerFinishedPaymentBlock;
    /**
     * Bookings of the payment in flight. Each gateway callback writes order_id and payment_status
     * into these same objects, and updateCurrentBookingsPayment sends them.
     */
    private ArrayList<Booking_Obj> currentBookings;
    /**
     * Booking ids gathered by payWith, rebuilt from scratch on each call.
     */
    private ArrayList<String> currentBookingsIDs;
    /**
     * Method passed to the last payWith; the Retry branch of paymentFailedForBookings pays again
     * with this value.
     */
    private PaymentMethod currentPaymentMethod;
    /**
     * Sum of total_journey over the current bookings, rounded to cents in payWith; PayPal,
     * Braintree and Instapago all charge this amount.
     */
    private Double currentTotalPrice;
    public boolean paymentInProgress;
    //endregion

    //region card reading and paypal

    private int numberOfPaymentIDRequestsStarted;
    private int numberOfPaymentIDRequestsFinished;

    /**
     * Progress of the per-booking status updates. started is set to the number of bookings,
     * finished counts the replies, and the finished block fires after a successful reply once the
     * two are equal.
     */
    private int numberOfUpdatePaymentStatusRequestsStarted;
    private int numberOfUpdatePaymentStatusRequestsFinished;

    /**
     * Request codes passed to startActivityForResult so that results from the Braintree, PayPal
     * and card.io screens can be told apart.
     */
    public static final int ACTIVITY_REQUEST_BRAINTREE = 12;
    public static final int ACTIVITY_REQUEST_PAYPAL = 13;
    public static final int ACTIVITY_REQUEST_CARD_IO = 14;

    /**
     * Opens the card.io scanner and answers completionBlock with a CardDetails, or with the cancel
     * text and null. The answer goes through the static cardIOReadCreditCard because the scan
     * result reaches cardIOActivityFinised, not this method. When the scan has no holder name, the
     * user is asked for one before the card is handed back.
     */
    public void readUserCreditCard(final ObjectCallback completionBlock) {
        // Set before the scanner starts so it is ready when cardIOActivityFinised runs.
        cardIOReadCreditCard = new ObjectCallback() {
            @Override
            public void onComplete(final String errorString, Object result) {
                if (errorString.equals(SQError.NoErr)) {
                    final CardDetails card = (CardDetails) result;

                    // A scan without a holder name opens the name dialog. Whatever that dialog
                    // returns, the caller sees the scan's own no-error result.
                    if (card.card_owner == null || card.card_owner.equals("")) {
                        requestCardHolderName(new ObjectCallback() {
                            @Override
                            public void onComplete(String nameError, Object result) {
                                String holderName = "";

                                // A cancelled or failed name prompt leaves holderName at its
                                // starting value rather than null.
                                if (nameError.equals(SQError.NoErr) && result != null) {
                                    holderName = (String) result;
                                }

                                card.card_owner = holderName;

                                // the card is still returned when the holder name is skipped
                                if (completionBlock != null) {
                                    completionBlock.onComplete(errorString, card);
                                }
                            }
                        });
                    } else {
                        if (completionBlock != null) {
                            completionBlock.onComplete(errorString, card);
                        }
                    }
                } else {
                    if (completionBlock != null) {
                        completionBlock.onComplete(errorString, null);
                    }
                }

                // Runs right after the branches above. In the name-prompt branch this happens
                // before the user answers; that prompt holds completionBlock directly, so clearing
                // the static field does not stop the reply.
                cardIOReadCreditCard = null;
            }
        };

        Intent intent = new Intent(AppSettings.getDefaultContext(), CardIOActivity.class);
        // Expiry and CVV are required on the scan screen and postal code is not, so
        // cardIOActivityFinised can fill expiry_month, expiry_year and cvc.
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        // The result arrives in the default activity under ACTIVITY_REQUEST_CARD_IO. It has to be
        // handed to cardIOActivityFinised for the callback above to run.
        AppSettings.getDefaultActivity().startActivityForResult(intent, ACTIVITY_REQUEST_CARD_IO);
    }

    /**
     * Shows the card label in a list picker whose buttons are otherTitles followed by cancelTitle,
     * then reports the title the user picked. A picker error is reported as cancelTitle, so
     * callers only need to compare titles.
     */
    public void showCreditCardDetails(CardDetails crCard, final String cancelTitle, ArrayList otherTitles, final StringBlock completionBlock) {
        String detailsString = LocalizationManager.getLocalizedStringCapitalized(R.string.your_credit_card_details) + "\n" + getDetailsStringFromCard(crCard);

        // Appends to the caller's own list, which therefore gains the cancel entry; the callers
        // here build a new list for each call.
        otherTitles.add(cancelTitle);

        GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalized(R.string.credit_card), detailsString, otherTitles, null, true, new MapCallback() {
            @Override
            public void onComplete(String error, Map returnValue) {
                String selectedTitle = cancelTitle;

                if (error.equals(SQError.NoErr)) {
                    // The picker returns the chosen button text under MapKeyTitle. Callers compare
                    // it with their own localized titles, so the titles must differ from one
                    // another or the first matching branch wins.
                    selectedTitle = (String) returnValue.get("MapKeyTitle");
                }

                if (completionBlock != null) {
                    completionBlock.onComplete(selectedTitle);
                }
            }
        });
    }

    /**
     * Account-screen variant of the card dialog, offering Replace, an optional Delete, and OK.
     * With no card passed it loads the stored card, or scans and saves a new one if there is none.
     * Replace scans again, updates the server copy and shows the dialog again, repeating until the
     * user picks OK or Delete. A cancelled scan ends with no error, while server failures report
     * their error text.
     */
    public void displayAccountCardDetails(final CardDetails cardToDisplay, final StringBlock completionBlock) {
        final ObjectCallback showCardDetails = new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object result) {
                // result is the card to show, supplied by one of the three entry paths at the end
                // of this method.
                final CardDetails cardDetails = (CardDetails) result;
                final String replaceTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.replace);
                final String okTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.ok);
                final String deleteTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.delete);

                ArrayList<String> detailsTitles = new ArrayList<>();
                detailsTitles.add(replaceTitle);
                // Delete is offered only when account card deletion is enabled in settings.
                if (AppSettings.getInstance().CSCreditCardDeletionEnabled) {
                    detailsTitles.add(deleteTitle);
                }

                showCreditCardDetails(cardDetails, okTitle, detailsTitles, new StringBlock() {
                    @Override
                    public void onComplete(String selectedTitle) {
                        if (selectedTitle.equals(replaceTitle)) {
                            readUserCreditCard(new ObjectCallback() {
                                @Override
                                public void onComplete(String errorString, Object result) {
                                    // newDetails is null when the scan was cancelled; it is only
                                    // read inside the no-error branch.
                                    CardDetails newDetails = (CardDetails) result;

                                    if (errorString.equals(SQError.NoErr)) {
                                        // Copies the scanned fields into the displayed object,
                                        // which keeps its id_card and other fields while taking
                                        // the new number, owner, expiry and CVC.
                                        cardDetails.card_number = newDetails.card_number;
                                        cardDetails.card_owner = newDetails.card_owner;
                                        cardDetails.expiry_month = newDetails.expiry_month;
                                        cardDetails.expiry_year = newDetails.expiry_year;
                                        cardDetails.cvc = newDetails.cvc;

                                        AccountManager.getInstance().updateCreditCard(cardDetails, new ObjectCallback() {
                                            @Override
                                            public void onComplete(String errorString, Object result) {
                                                CardDetails updatedCard = (CardDetails) result;
                                                if (errorString.equals(SQError.NoErr)) {
                                                    // Shows the dialog again with the card the server
                                                    // returned, passing the same completionBlock down so
                                                    // the caller is answered once the user leaves the
                                                    // loop.
                                                    displayAccountCardDetails(updatedCard, completionBlock);
                                                } else {
                                                    if (completionBlock != null) {
                                                        completionBlock.onComplete(errorString);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // A cancelled or failed scan closes the dialog without
                                        // reporting an error.
                                        if (completionBlock != null) {
                                            completionBlock.onComplete(SQError.NoErr);
                                        }
                                    }
                                }
                            });

                        } else if (selectedTitle.equals(deleteTitle)) {
                            // For Delete, completionBlock is passed on to AccountManager, which
                            // answers it.
                            AccountManager.getInstance().deleteCreditCard(cardDetails.id_card, completionBlock);
                        } else {
                            if (completionBlock != null) {
                                completionBlock.onComplete(SQError.NoErr);
                            }
                        }
                    }
                });
            }
        };

        // Null means: show the card the account holds, fetching it first.
        if (cardToDisplay == null) {
            AccountManager.getInstance().getCreditCard(new ObjectCallback() {
                @Override
                public void onComplete(String errorString, Object result) {
                    final CardDetails storedCard = (CardDetails) result;

                    // No stored card: scan one, save it, then show the copy the save call returns.
                    if (storedCard == null) {
                        readUserCreditCard(new ObjectCallback() {
                            @Override
                            public void onComplete(String errorString, Object result) {
                                CardDetails customerCard = (CardDetails) result;

                                if (errorString.equals(SQError.NoErr)) {
                                    AccountManager.getInstance().saveCreditCard(customerCard, new ObjectCallback() {
                                        @Override
                                        public void onComplete(String errorString, Object result) {
                                            CardDetails savedCard = (CardDetails) result;
                                            if (errorString.equals(SQError.NoErr)) {
                                                showCardDetails.onComplete(errorString, savedCard);
                                            } else {
                                                if (completionBlock != null) {
                                                    completionBlock.onComplete(errorString);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    if (completionBlock != null) {
                                        completionBlock.onComplete(SQError.NoErr);
                                    }
                                }

                            }
                        });
                    } else {
                        showCardDetails.onComplete(SQError.NoErr, storedCard);
                    }
                }
            });
        } else {
            showCardDetails.onComplete(SQError.NoErr, cardToDisplay);
        }
    }

    /**
     * Checkout variant of the card dialog. It gives back the card the user chooses to pay with.
     * Loading and the Replace loop work as in displayAccountCardDetails, but the buttons are Use
     * and Cancel instead of Delete and OK. Cancels and failures are reported as errors with no
     * card, so payment flows can stop.
     */
    public void getCreditCardDetails(final CardDetails toShow, final ObjectCallback completionBlock) {
        final ObjectCallback showCardDetails = new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object result) {
                final CardDetails cardDetails = (CardDetails) result;
                final String replaceTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.replace);
                final String useTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.use);
                final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

                ArrayList<String> otherTitles = new ArrayList<String>();
                otherTitles.add(replaceTitle);
                otherTitles.add(useTitle);

                // The buttons appear as Replace, Use, then Cancel, because showCreditCardDetails
                // adds cancelTitle last.
                showCreditCardDetails(cardDetails, cancelTitle, otherTitles, new StringBlock() {
                    @Override
                    public void onComplete(String selectedTitle) {
                        if (selectedTitle.equals(replaceTitle)) {
                            readUserCreditCard(new ObjectCallback() {
                                @Override
                                public void onComplete(String errorString, Object result) {
                                    CardDetails newDetails = (CardDetails) result;

                                    if (errorString.equals(SQError.NoErr)) {
                                        cardDetails.card_number = newDetails.card_number;
                                        cardDetails.card_owner = newDetails.card_owner;
                                        cardDetails.expiry_month = newDetails.expiry_month;
                                        cardDetails.expiry_year = newDetails.expiry_year;
                                        cardDetails.cvc = newDetails.cvc;

                                        AccountManager.getInstance().updateCreditCard(cardDetails, new ObjectCallback() {
                                            @Override
                                            public void onComplete(String errorString, Object result) {
                                                CardDetails updatedCard = (CardDetails) result;
                                                if (errorString.equals(SQError.NoErr)) {
                                                    // Shows the dialog again with the updated card; Use
                                                    // on a later dialog is what finally answers
                                                    // completionBlock with a card.
                                                    getCreditCardDetails(updatedCard, completionBlock);
                                                } else {
                                                    if (completionBlock != null) {
                                                        completionBlock.onComplete(errorString, null);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        if (completionBlock != null) {
                                            completionBlock.onComplete(errorString, null);
                                        }
                                    }
                                }
                            });

                        } else if (selectedTitle.equals(useTitle)) {
                            // Only the Use button ends with no error and a card.
                            if (completionBlock != null) {
                                completionBlock.onComplete(SQError.NoErr, cardDetails);
                            }
                        } else {
                            if (completionBlock != null) {
                                // Cancel, and any picker error that was mapped to cancelTitle,
                                // ends with the localized cancel message and no card.
                                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled), null);
                            }
                        }
                    }
                });
            }
        };

        if (toShow == null) {
            AccountManager.getInstance().getCreditCard(new ObjectCallback() {
                @Override
                public void onComplete(String errorString, Object result) {
                    final CardDetails storedCard = (CardDetails) result;

                    if (storedCard == null) {
                        readUserCreditCard(new ObjectCallback() {
                            @Override
                            public void onComplete(String errorString, Object result) {
                                CardDetails customerCard = (CardDetails) result;

                                if (errorString.equals(SQError.NoErr)) {
                                    AccountManager.getInstance().saveCreditCard(customerCard, new ObjectCallback() {
                                        @Override
                                        public void onComplete(String errorString, Object result) {
                                            CardDetails savedCard = (CardDetails) result;
                                            if (errorString.equals(SQError.NoErr)) {
                                                showCardDetails.onComplete(errorString, savedCard);
                                            } else {
                                                if (completionBlock != null) {
                                                    // savedCard is whatever the save call returned along
                                                    // with its error, and may be null.
                                                    completionBlock.onComplete(errorString, savedCard);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    if (completionBlock != null) {
                                        // After a cancelled scan customerCard is null, so the
                                        // caller gets the cancel text and no card.
                                        completionBlock.onComplete(errorString, customerCard);
                                    }
                                }

                            }
                        });
                    } else {
                        showCardDetails.onComplete(SQError.NoErr, storedCard);
                    }
                }
            });
        } else {
            showCardDetails.onComplete(SQError.NoErr, toShow);
        }
    }

    /**
     * Asks for the holder name in a one-field dialog. It answers callback with the typed text, or
     * with the cancel message and null. An option other than the two titles calls nothing.
     */
    public void requestCardHolderName(final ObjectCallback callback) {
        final String doneTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.done);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

        // The double-brace list gives the dialog a single input labelled with the holder-name
        // text, so returnValues holds one entry.
        GlobalNotifier.displayMultiDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.card_details), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_card_holder_name), doneTitle, cancelTitle, new ArrayList<String>() {{
            add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.card_holder_name));
        }}, new MultiDialogCallback() {
            @Override
            public void onComplete(String selectedOption, List returnValues) {
                if (selectedOption.equals(doneTitle)) {
                    if (callback != null) {
                        // The text of the single field is passed on as typed; its content is not
                        // checked.
                        callback.onComplete(SQError.NoErr, returnValues.get(0));
                    }
                } else if (selectedOption.equals(cancelTitle)) {
                    if (callback != null) {
                        callback.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled), null);
                    }
                }
            }
        }, AppSettings.getDefaultContext());


    }

    /**
     * Same dialog as requestCardHolderName, but it asks for the holder's ID, which
     * validateInstapagoCard needs. The prompt text also serves as the field label.
     */
    public void requestCardHolderID(final ObjectCallback callback) {
        final String doneTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.done);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

        GlobalNotifier.displayMultiDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.card_details), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_card_holder_ID), doneTitle, cancelTitle, new ArrayList<String>() {{
            add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_card_holder_ID));
        }}, new MultiDialogCallback() {
            @Override
            public void onComplete(String selectedOption, List returnValues) {
                if (selectedOption.equals(doneTitle)) {
                    if (callback != null) {
                        callback.onComplete(SQError.NoErr, returnValues.get(0));
                    }
                } else if (selectedOption.equals(cancelTitle)) {
                    if (callback != null) {
                        callback.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled), null);
                    }
                }
            }
        }, AppSettings.getDefaultContext());


    }

    /**
     * Static entry for the card.io result. It turns the scanned card into a CardDetails tagged
     * with the logged-in client's id, or uses the cancel message when result is null. The outcome
     * goes to the pending read callback if there is one.
     */
    public static void cardIOActivityFinised(CreditCard result) {
        CardDetails card = null;
        String error = SQError.NoErr;

        if (result != null) {
            card = new CardDetails();

            card.card_number = result.cardNumber;
            // The expiry numbers become strings by concatenation, without zero padding.
            card.expiry_year = result.expiryYear + "";
            card.expiry_month = result.expiryMonth + "";
            card.cvc = result.cvv + "";
            card.card_owner = result.cardholderName;
            // Reads the logged-in client's id, so AccountManager.getInstance().Client must be set
            // whenever a scan completes.
            card.id_client = AccountManager.getInstance().Client.id_client;
        } else {
            error = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled);
        }

        // With no pending read, the scan result is dropped.
        if (cardIOReadCreditCard != null) {
            cardIOReadCreditCard.onComplete(error, card);
        }
    }

    /**
     * Starts paying for bookingObjects with paymentMethod and stores the run's state on this
     * instance. completionBlock is answered later, either by updateCurrentBookingsPayment, by the
     * unsupported-method error, or through the failure dialog. Method names are compared in lower
     * case, so Cash and cash both select the cash flow.
     */
    public void payWith(final PaymentMethod paymentMethod, final ArrayList<Booking_Obj> bookingObjects, final ObjectCallback completionBlock) {
        // Registers this instance as the receiver for the static PayPal and Braintree entries; a
        // later payWith on another instance takes over this role.
        activePaymentManagerInstance = this;

        PaymentManagerFinishedPaymentBlock = completionBlock;
        currentBookings = bookingObjects;
        currentBookingsIDs = new ArrayList<String>();
        currentPaymentMethod = paymentMethod;
        boolean isTaxiRegime = false;

        // One taxi-regime booking is enough to send the whole batch through the pending path.
        for (Booking_Obj someBookingObj : bookingObjects) {
            currentBookingsIDs.add(someBookingObj.Booking.id_booking);

            if (someBookingObj.isTaxiRegimeBooking) {
                isTaxiRegime = true;
            }
        }

        NotificationCenter.postNotification(NotificationCenter.CSLoadingManagerUpdateText, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.waiting_for_payment));

        currentTotalPrice = 0d;

        for (Booking_Obj someBooking : bookingObjects) {
            // total_journey is a string. Double.parseDouble throws NumberFormatException if any
            // booking's value is not numeric, and NullPointerException if it is null.
            currentTotalPrice += Double.parseDouble(someBooking.BookingCharge.total_journey);
        }

        // Rounds the sum to cents. Example: 7.333 + 7.333 = 14.666; times 100 gives 1466.6;
        // Math.round gives 1467; divided by 100.0 the total is 14.67.
        currentTotalPrice = Math.round(currentTotalPrice * 100) / 100.0;

        // Taxi-regime bookings skip every gateway: they are set to Pending with no order id and
        // sent to the server right away.
        if (isTaxiRegime) {
            for (Booking_Obj someBooking : currentBookings) {
                someBooking.Payment.order_id = "";
                someBooking.Payment.payment_status = CSPaymentStatus.Pending;
            }

            updateCurrentBookingsPayment();
        } else {

            if (paymentMethod.name.toLowerCase().equals("paypal")) {
                payWithPayPal();
            } else if (paymentMethod.name.toLowerCase().equals("cash")) {
                payCash();
            } else if (paymentMethod.name.toLowerCase().equals("judopay")
                    || paymentMethod.name.toLowerCase().equals("stripe")) {
                // no payment flow is started for these methods
            } else if (paymentMethod.name.toLowerCase().equals("braintree")) {
                payWithBraintree();
            } else if (paymentMethod.name.toLowerCase().equals("instapago")) {
                payWithInstapago();
            } else {
                // An unknown method name ends the run at once with an error and no result, and the
                // retry dialog is not shown.
                PaymentManagerFinishedPaymentBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_initiate_payment_not_supported), null);
            }

        }
    }

    /**
     * The bookings are only marked Pending with no order id before the status update is sent; no
     * charge is made here.
     */
    private void payCash() {

        for (Booking_Obj someBooking : currentBookings) {
            someBooking.Payment.order_id = "";
            someBooking.Payment.payment_status = CSPaymentStatus.Pending;
        }

        updateCurrentBookingsPayment();
    }

    /**
     * Starts PayPal checkout for currentTotalPrice. It configures the SDK, starts the SDK's
     * service and opens the payment screen. The result comes back under ACTIVITY_REQUEST_PAYPAL
     * and is meant to reach paypalActivityFinised.
     */
    private void payWithPayPal() {
        payPalConfiguration = new PayPalConfiguration().clientId(AppSettings.getInstance().CSPaymentPayPalMerchantID);

        // CSLocalTesting selects the sandbox. finishPayPalTransaction tests the same flag to pick
        // its API host, so both steps use the same environment.
        if (!Config.CSLocalTesting) {
            payPalConfiguration = payPalConfiguration.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION);
        } else {
            payPalConfiguration = payPalConfiguration.environment(PayPalConfiguration.ENVIRONMENT_SANDBOX);
        }

        // Turns off card entry inside the PayPal screen, so only PayPal account payment is
        // offered.
        payPalConfiguration.acceptCreditCards(false);

        Intent intent = new Intent(AppSettings.getDefaultContext(), PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfiguration);


        // The service gets the same configuration that is passed to the payment activity below.
        AppSettings.getDefaultContext().startService(intent);

        // Sale intent for the rounded total in the app's currency code, with a description that
        // lists the booking ids.
        final PayPalPayment payment = new PayPalPayment(BigDecimal.valueOf(currentTotalPrice), AppSettings.getInstance().CSLocalizationCurrencyCode, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_for_booking) + " " + BookingManager.getBookingIDsForBookings(currentBookings), PayPalPayment.PAYMENT_INTENT_SALE);

        // A zero or negative total goes straight to the finished block without the retry dialog,
        // since a retry would use the same amount.
        if (currentTotalPrice <= 0) {
            PaymentManagerFinishedPaymentBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_payment_value) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support), null);
        } else if (payment.isProcessable()) {
            Intent paymentIntent = new Intent(AppSettings.getDefaultContext(), PaymentActivity.class);

            paymentIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfiguration);
            paymentIntent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

            AppSettings.getDefaultActivity().startActivityForResult(paymentIntent, ACTIVITY_REQUEST_PAYPAL);
        } else {
            paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.paypal_cannot_process_payment) + "\n" + AppSettings.getInstance().CSLocalizationCurrencyCode);
        }

    }

    /**
     * Static entry for the PayPal result. It forwards to the instance registered by payWith and
     * drops the result if there is none.
     */
    public static void paypalActivityFinised(PaymentConfirmation result, String error) {
        if (activePaymentManagerInstance != null) {
            activePaymentManagerInstance.finishPayPalTransaction(result, error);
        }
    }

    /**
     * Checks the PayPal confirmation, then asks the PayPal REST API for the sale id. The first
     * call gets an OAuth access token using the merchant id and secret; the second reads the
     * payment record by its id. Both network steps end in finalizePayment, which sends the booking
     * statuses whatever happened. An error before the network steps goes to the retry dialog
     * instead.
     */
    public void finishPayPalTransaction(final PaymentConfirmation paymentConfirmation, String error) {

        if (error.equals(SQError.NoErr)) {

            if (paymentConfirmation != null) {
                try {
                    // The JSON conversion is done only to see whether it throws. A throwing or
                    // missing confirmation becomes an unexpected-error failure.
                    paymentConfirmation.toJSONObject();
                } catch (Exception e) {
                    error = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                }
            } else {
                error = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
            }

            if (error.equals(SQError.NoErr)) {

                // Shared end of the lookup. A lookup error is shown as a warning and the status
                // update still runs; in that case the bookings keep the status they had before
                // this flow.
                final MapCallback finalizePayment = new MapCallback() {
                    @Override
                    public void onComplete(String errorString, Map result) {
                        if (!errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displayWarningMessage(errorString);
                        }

                        updateCurrentBookingsPayment();
                    }
                };

                // query type 1: POST
                final ServerQuery getAuthTokens = new ServerQuery(AppSettings.getDefaultContext(), 1);
                // Turns off the app's default API base and credentials, so the full PayPal URL and
                // the merchant id and secret below are used instead.
                getAuthTokens.useDefaultCredentials = false;
                getAuthTokens.useDefaultApi = false;
                getAuthTokens.SetToForm(true);
                getAuthTokens.SetCredentials(AppSettings.getInstance().CSPaymentPayPalMerchantID, AppSettings.getInstance().CSPaymentPayPalMerchantSecret);
                JSONObject postParams = new JSONObject();
                try {
                    // client_credentials is the OAuth 2.0 grant that issues a token for the
                    // merchant account itself rather than for a user.
                    postParams.put("grant_type", "client_credentials");
                } catch (Exception e) {
                }
                getAuthTokens.SetPostParams(postParams);
                // The host follows CSLocalTesting, matching the environment chosen in
                // payWithPayPal.
                if (Config.CSLocalTesting) {
                    getAuthTokens.SetResourceURL("https://api.sandbox.paypal.com/v1/oauth2/token");
                } else {
                    getAuthTokens.SetResourceURL("https://api.paypal.com/v1/oauth2/token");
                }

                getAuthTokens.SetResultCallback(new SQResult() {
                    @Override
                    public void onComplete() {
                        String accessToken = null;
                        String paymentId = null;
                        String errorString = SQError.NoErr;

                        try {
                            // A missing field in the token response, or a confirmation without
                            // response.id, ends up as the send-details error.
                            accessToken = getAuthTokens.serverResponse.getString("access_token");
                            // the response must also carry an app id
                            getAuthTokens.serverResponse.getString("app_id");

                            // The id under the confirmation's response object is the PayPal
                            // payment id used to fetch the payment record.
                            paymentId = paymentConfirmation.toJSONObject().getJSONObject("response").getString("id");

                        } catch (Exception e) {
                            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.send_payment_details_failed);
                        }

                        if (errorString.equals(SQError.NoErr)) {
                            // query type 0: GET
                            final ServerQuery getTransaction = new ServerQuery(AppSettings.getDefaultContext(), 0);
                            if (Config.CSLocalTesting) {
                                getTransaction.SetResourceURL("https://api.sandbox.paypal.com/v1/payments/payment/" + paymentId);
                            } else {
                                getTransaction.SetResourceURL("https://api.paypal.com/v1/payments/payment/" + paymentId);
                            }
                            getTransaction.useDefaultCredentials = false;
                            getTransaction.useDefaultApi = false;
                            // The access token from the first call authorizes this lookup in place
                            // of the app's own credentials.
                            getTransaction.OAuthToken = accessToken;
                            getTransaction.SetResultCallback(new SQResult() {
                                @Override
                                public void onComplete() {
                                    String errorString = SQError.NoErr;
                                    if (getTransaction.errorString.equals(SQError.NoErr)) {

                                        String transactionID = null;
                                        try {
                                            // Reads transactions[0].related_resources[0].sale.id.
                                            // When there are several transactions or related
                                            // resources, only the first of each is read.
                                            transactionID = getTransaction.serverResponse.getJSONArray("transactions").getJSONObject(0).getJSONArray("related_resources").getJSONObject(0).getJSONObject("sale").getString("id");
                                        } catch (Exception e) {
                                            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.send_payment_details_failed);
                                        }

                                        if (errorString.equals(SQError.NoErr)) {
                                            // Every booking gets the same sale id as order_id and
                                            // is marked Paid.
                                            for (Booking_Obj someBooking : currentBookings) {
                                                someBooking.Payment.order_id = transactionID;
                                                someBooking.Payment.payment_status = CSPaymentStatus.Paid;
                                            }
                                        }
                                    } else {
                                        errorString = getTransaction.errorString;
                                    }

                                    finalizePayment.onComplete(errorString, null);
                                }
                            });
                            getTransaction.Start();
                        } else {
                            finalizePayment.onComplete(errorString, null);
                        }
                    }
                });
                getAuthTokens.Start();
            } else {
                paymentFailedForBookings(currentPaymentMethod, currentBookings, error);
            }
        } else {
            paymentFailedForBookings(currentPaymentMethod, currentBookings, error);
        }
    }

    //endregion

    //region braintree

    private void payWithBraintree() {
        // With automatic credit on, no card is taken here: bookings are marked Pending with no
        // order id and sent at once.
        if (AppSettings.getInstance().CSPaymentAutomaticCredit) {

            for (Booking_Obj someBooking : currentBookings) {
                someBooking.Payment.order_id = "";
                someBooking.Payment.payment_status = CSPaymentStatus.Pending;
            }

            updateCurrentBookingsPayment();

        } else {
            // A client token from the server is needed before a BraintreeFragment can be built.
            final SQGetBraintreeToken getBraintreeToken = new SQGetBraintreeToken(AppSettings.getDefaultContext());

            getBraintreeToken.Start(new SQResult() {
                @Override
                public void onComplete() {
                    if (getBraintreeToken.errorString.equals(SQError.NoErr)) {
                        if (getBraintreeToken.token != null) {
                            // Passing null makes getCreditCardDetails use the stored card or scan
                            // a new one, and the user must pick Use before tokenizing starts.
                            getCreditCardDetails(null, new ObjectCallback() {
                                @Override
                                public void onComplete(String errorString, Object result) {

                                    if (errorString.equals(SQError.NoErr)) {
                                        CardDetails crCard = (CardDetails) result;
                                        // An answer with no error but no card is still treated as
                                        // a failure.
                                        if (crCard == null) {
                                            paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                        } else {

                                            BraintreeFragment mBraintreeFragment = null;
                                            try {
                                                // Creating the fragment can throw; the exception is
                                                // then replaced by the unexpected-error message.
                                                mBraintreeFragment = BraintreeFragment.newInstance(AppSettings.getDefaultActivity(), getBraintreeToken.token);
                                            } catch (Exception e) {
                                                errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                                            }

                                            if (errorString.equals(SQError.NoErr)) {
                                                // The builder gets the card number and an expiry
                                                // made of month, slash and year, as stored.
                                                CardBuilder cardBuilder = new CardBuilder()
                                                        .cardNumber(crCard.card_number)
                                                        .expirationDate(crCard.expiry_month + "/" + crCard.expiry_year);

                                                // tokenize returns nothing here. The payment
                                                // continues in finishBraintreeTransaction, which
                                                // braintreeActivityFinished calls with the nonce.
                                                Card.tokenize(mBraintreeFragment, cardBuilder);
                                            } else {
                                                paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
                                            }
                                        }
                                    } else {
                                        paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
                                    }
                                }
                            });
                        } else {
                            // A successful token call that returns no token is reported as an
                            // initialization failure with an invalid-token note.
                            paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.initialize_payment_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_client_token));
                        }
                    } else {
                        paymentFailedForBookings(currentPaymentMethod, currentBookings, getBraintreeToken.errorString);
                    }
                }
            });
        }
    }

    /**
     * Static entry for the Braintree nonce. It forwards to the instance registered by payWith, or
     * drops the nonce if there is none.
     */
    public static void braintreeActivityFinished(final String nonce, String error) {
        if (activePaymentManagerInstance != null) {
            activePaymentManagerInstance.finishBraintreeTransaction(nonce, error);
        }
    }

    /**
     * Posts the nonce and the current total to the server. On success each current booking gets
     * the returned transactionId and the Paid status, and then the status update runs. Any error,
     * whether passed in or raised while building the JSON, goes to the retry dialog.
     */
    public void finishBraintreeTransaction(final String nonce, String error) {

        JSONObject saveData = new JSONObject();

        if (error.equals(SQError.NoErr)) {
            try {
                saveData.put("paymentMethodNonce", nonce);
                // JSONObject.put rejects NaN and infinite doubles with a JSONException, whose
                // message then becomes the error.
                saveData.put("amount", currentTotalPrice);
            } catch (Exception ex) {
                error = ex.getLocalizedMessage();
            }
        }

        if (error.equals(SQError.NoErr)) {
            final SQPostBraintreeNonce postBraintreeNonce = new SQPostBraintreeNonce(AppSettings.getDefaultContext());
            postBraintreeNonce.Start(saveData, new SQResult() {
                @Override
                public void onComplete() {

                    if (postBraintreeNonce.errorString.equals(SQError.NoErr)) {
                        for (Booking_Obj someBooking : currentBookings) {
                            someBooking.Payment.order_id = postBraintreeNonce.transactionId;
                            someBooking.Payment.payment_status = CSPaymentStatus.Paid;
                        }

                        updateCurrentBookingsPayment();
                    } else {
                        paymentFailedForBookings(currentPaymentMethod, currentBookings, postBraintreeNonce.errorString);
                    }

                }
            });
        } else {
            paymentFailedForBookings(currentPaymentMethod, currentBookings, error);
        }
    }

    //endregion

    //region instapago

    public void payWithInstapago() {
        // Second half of the Instapago flow, run once the card has passed validateInstapagoCard:
        // it charges the card for currentTotalPrice and shows the voucher that comes back.
        final ObjectCallback payWithStoredCard = new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object result) {

                CardDetails storedCard = (CardDetails) result;

                // The card needs a number and both expiry parts; if any is missing, the payment
                // fails with the unexpected-error message.
                if (storedCard != null && storedCard.card_number != null &&
                        storedCard.expiry_year != null && storedCard.expiry_month != null) {
                    final SQPostInstapagoPayment postInstapago = new SQPostInstapagoPayment(AppSettings.getDefaultContext());
                    // Sends the card, a description listing the booking ids, and the rounded
                    // total.
                    postInstapago.Start(storedCard, LocalizationManager.getLocalizedStringCapitalized(R.string.payment_for_booking) + " : " + BookingManager.getBookingIDsForBookings(currentBookings), currentTotalPrice, new SQResult() {
                        @Override
                        public void onComplete() {
                            if (postInstapago.errorString.equals(SQError.NoErr)) {
                                // Wraps the voucher in a minimal page with a device-width viewport
                                // that allows user scaling, for the web view dialog.
                                String htmlString = "";

                                htmlString += "<html>";
                                htmlString += "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head>";
                                htmlString += "<body>";

                                // fromHtml(...).toString() turns the voucher into plain text with
                                // its entities decoded. Then each occurrence of "<table " gets an
                                // align attribute so that tables are centered.
                                htmlString += Html.fromHtml(postInstapago.voucher).toString().replaceAll("<table ", "<table align=\"center\"");

                                htmlString += "</body>";
                                htmlString += "</html>";

                                SimpleWebViewDialogFragment newFragment = new SimpleWebViewDialogFragment();
                                newFragment.htmlStringToLoad = htmlString;
                                newFragment.isFullScreen = false;
                                // The bookings are stamped Paid with the Instapago transaction id
                                // and sent only when the voucher dialog is dismissed, so the
                                // finished block waits until the user closes it.
                                newFragment.dismissBlock = new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        for (Booking_Obj someBooking : currentBookings) {
                                            someBooking.Payment.order_id = postInstapago.transactionId;
                                            someBooking.Payment.payment_status = CSPaymentStatus.Paid;
                                        }

                                        updateCurrentBookingsPayment();
                                    }
                                };

                                // The default activity must be a FragmentActivity; any other type
                                // makes this cast throw ClassCastException.
                                FragmentManager fm = ((FragmentActivity) AppSettings.getDefaultActivity()).getSupportFragmentManager();
                                newFragment.show(fm, "simpleWebViewDialog");

                                // The server's message is shown alongside the voucher.
                                GlobalNotifier.displayInfoMessage(postInstapago.message);
                            } else {
                                paymentFailedForBookings(currentPaymentMethod, currentBookings, postInstapago.errorString);
                            }
                        }
                    });
                } else {
                    paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                }

            }
        };

        // First half of the flow: picks the card to pay with, then fills in a missing holder name
        // or ID before the charge.
        getCreditCardDetails(null, new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object result) {
                final CardDetails storedCard = (CardDetails) result;

                if (errorString.equals(SQError.NoErr)) {
                    // storedCard reaches here only after the user picked Use, so it is non-null on
                    // this branch.
                    validateInstapagoCard(storedCard, new ObjectCallback() {
                        @Override
                        public void onComplete(String errorString, Object result) {
                            if (errorString.equals(SQError.NoErr)) {
                                payWithStoredCard.onComplete(errorString, result);
                            } else {
                                paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
                            }
                        }
                    });
                } else {
                    paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
                }
            }
        });
    }

    /**
     * Makes sure the card has a holder name and a holder ID. It asks for the first missing one and
     * calls itself again with the answer, until both are present. The checks are for null only, so
     * any typed value counts as present. A cancel at either prompt answers completionBlock with
     * the cancel message and null. cardDetails itself must be non-null.
     */
    public void validateInstapagoCard(final CardDetails cardDetails, final ObjectCallback completionBlock) {
        if (cardDetails.card_owner == null) {
            requestCardHolderName(new ObjectCallback() {
                @Override
                public void onComplete(String errorString, Object result) {
                    if (errorString.equals(SQError.NoErr)) {
                        cardDetails.card_owner = (String) result;
                        // Each call starts the checks again from the top. Example: with both
                        // fields null, the name prompt runs, then the recursive call opens the ID
                        // prompt, then a third call finds both set and returns the card.
                        validateInstapagoCard(cardDetails, completionBlock);
                    } else {
                        completionBlock.onComplete(errorString, null);
                    }
                }
            });
        } else if (cardDetails.cardHolderID == null) {
            requestCardHolderID(new ObjectCallback() {
                @Override
                public void onComplete(String errorString, Object result) {

                    if (errorString.equals(SQError.NoErr)) {
                        cardDetails.cardHolderID = (String) result;

                        validateInstapagoCard(cardDetails, completionBlock);
                    } else {
                        completionBlock.onComplete(errorString, null);
                    }
                }
            });
        } else {

            // Both fields are present: the same object comes back, now holding any values entered
            // above.
            completionBlock.onComplete(SQError.NoErr, cardDetails);
        }
    }

    //endregion

    //region common

    public void updateCurrentBookingsPayment() {
        // Sends each current booking's payment fields in its own request, and calls the finished
        // block once all of them have succeeded. With an empty booking list no request starts, so
        // the block is not called from here.
        NotificationCenter.postNotification(NotificationCenter.CSLoadingManagerUpdateText, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sending_payment_details));

        // The counters are reset on each call, so a new update pass starts from zero.
        numberOfUpdatePaymentStatusRequestsStarted = currentBookings.size();
        numberOfUpdatePaymentStatusRequestsFinished = 0;

        for (Booking_Obj someBooking : currentBookings) {

            final SQUpdatePayment request = new SQUpdatePayment(AppSettings.getDefaultContext());

            request.StartUpdateForBooking(someBooking, new SQResult() {
                @Override
                public void onComplete() {
                    // Counts every reply, successful or not, before looking at the error.
                    numberOfUpdatePaymentStatusRequestsFinished++;
                    if (request.errorString.equals(SQError.NoErr)) {
                        // Example: with three bookings, started is 3; the third successful reply
                        // brings finished to 3 and passes currentBookings to the block.
                        if (numberOfUpdatePaymentStatusRequestsStarted == numberOfUpdatePaymentStatusRequestsFinished) {
                            PaymentManagerFinishedPaymentBlock.onComplete(request.errorString, currentBookings);
                        }
                    } else {
                        // A failed reply resets the finished count to zero and reports the failure
                        // text, with the server error appended and no result.
                        numberOfUpdatePaymentStatusRequestsFinished = 0;
                        PaymentManagerFinishedPaymentBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.send_payment_details_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support) + "\n\n" + request.errorString, null);
                    }
                }
            });
        }
    }

    /**
     * Convenience form with post set to false, which skips the already-cash check.
     */
    public void selectPaymentGetPriceAndFinalizePaymentForBookings(ArrayList<Booking_Obj> bookingObjects, final ObjectCallback completionBlock) {
        selectPaymentGetPriceAndFinalizePaymentForBookings(bookingObjects, false, completionBlock);
    }

    /**
     * Full checkout. It refreshes payment settings, lets the user pick a method and writes it into
     * every booking. Each route is then rebuilt and a new price is requested before payment;
     * non-cash methods get a confirmation dialog first. post turns on a check that rejects the
     * change when the first booking is already cash and cash is picked again.
     */
    public void selectPaymentGetPriceAndFinalizePaymentForBookings(final ArrayList<Booking_Obj> bookingObjects, final boolean post, final ObjectCallback completionBlock) {
        AppSettings.getInstance().getPaymentDetails(new StringBlock() {
            @Override
            public void onComplete(String errorString) {
                if (errorString.equals(SQError.NoErr)) {

                    PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
                        @Override
                        public void onComplete(final PaymentMethod chosenPaymentMethod, String errorString) {
                            if (errorString.equals(SQError.NoErr)) {

                                // Only the first booking is checked, and the chosen method's name
                                // is compared with the constant in lower case. When nothing would
                                // change, the request fails with a message saying so.
                                if (post && bookingObjects.get(0).Booking.payment_method.equals(CSPaymentMethod.Cash) && chosenPaymentMethod.name.equals(CSPaymentMethod.Cash.toLowerCase())) {
                                    completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_method_was_already_cash), null);
                                } else {
                                    // Every booking takes the chosen method's name, and its route
                                    // points are rebuilt from the booking's own fields for the
                                    // price request.
                                    for (Booking_Obj someBooking : bookingObjects) {
                                        someBooking.Booking.payment_method = chosenPaymentMethod.name;

                                        // A new list: pickup first, then each JourneyWaypoint as a
                                        // via point in order, then the dropoff unless the booking
                                        // has none. Two waypoints plus a dropoff give four points.
                                        someBooking.RouteInfo.points_list = new ArrayList<>();

                                        RouteCheckpoint pickup = new RouteCheckpoint();
                                        pickup.lat = someBooking.Booking.pickup_lat;
                                        pickup.lng = someBooking.Booking.pickup_lng;
                                        pickup.address = someBooking.Booking.pickup_address;
                                        pickup.type = RouteCheckpoint.RouteCheckpointTypePickup;

                                        someBooking.RouteInfo.points_list.add(pickup);

                                        for (RouteCheckpoint viaCheckpoint : someBooking.JourneyWaypoint) {
                                            RouteCheckpoint via = new RouteCheckpoint();
                                            via.lat = viaCheckpoint.lat;
                                            via.lng = viaCheckpoint.lng;
                                            via.address = viaCheckpoint.address;
                                            via.type = RouteCheckpoint.RouteCheckpointTypeVia;

                                            someBooking.RouteInfo.points_list.add(via);
                                        }

                                        if (!someBooking.hasNoDropoff()) {
                                            RouteCheckpoint dropoff = new RouteCheckpoint();
                                            dropoff.lat = someBooking.Booking.dropoff_lat;
                                            dropoff.lng = someBooking.Booking.dropoff_lng;
                                            dropoff.address = someBooking.Booking.dropoff_address;
                                            dropoff.type = RouteCheckpoint.RouteCheckpointTypeDropoff;

                                            someBooking.RouteInfo.points_list.add(dropoff);
                                        }

                                    }

                                    // Prices come back in orderList, with value as the total shown
                                    // in the dialog; the cash test reads the first returned
                                    // booking.
                                    BookingManager.getInstance().requestPriceForBookings(bookingObjects, new PriceCallback() {
                                        @Override
                                        public void onComplete(ArrayList<Booking_Obj> orderList, Double value, String errorString) {

                                            if (errorString.equals(SQError.NoErr)) {
                                                // Non-cash methods ask the user to confirm the new
                                                // total before paying, and Cancel ends with the
                                                // cancelled-request message. Cash goes straight to
                                                // payWith.
                                                if (!orderList.get(0).Booking.payment_method.equals(CSPaymentMethod.Cash)) {


                                                    String messageString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.are_you_sure_you_want_to_continue) + "\n"
                                                            + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " : "
                                                            + Utilities.formatPrice(value);

                                                    GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalized(R.string.booking), messageString, LocalizationManager.getLocalizedStringCapitalized(R.string.ok), LocalizationManager.getLocalizedStringCapitalized(R.string.cancel), new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            payWith(chosenPaymentMethod, bookingObjects, new ObjectCallback() {
                                                                @Override
                                                                public void onComplete(String errorString, Object result) {
                                                                    // The outcome of payWith is passed through unchanged
                                                                    // to this method's caller.
                                                                    completionBlock.onComplete(errorString, result);
                                                                }
                                                            });
                                                        }
                                                    }, new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request), null);
                                                        }
                                                    });
                                                } else {
                                                    payWith(chosenPaymentMethod, bookingObjects, new ObjectCallback() {
                                                        @Override
                                                        public void onComplete(String errorString, Object result) {
                                                            completionBlock.onComplete(errorString, result);
                                                        }
                                                    });
                                                }
                                            } else {
                                                completionBlock.onComplete(errorString, null);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // A cancelled or failed method picker ends with the
                                // cancelled-request message.
                                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request), null);
                            }
                        }
                    });
                } else {
                    // When the payment settings cannot be refreshed, the run ends before any
                    // picker is shown.
                    completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.couldnt_get_payment_details), null);
                }
            }
        });
    }

    /**
     * Shows a picker of the shared methods and answers with the chosen PaymentMethod, or with null
     * and an error. The shared list must be set before this is called.
     */
    public static void selectPaymentMethod(final PaymentMethodCallback completionBlock) {


        String errorString = SQError.NoErr;
        ArrayList<String> titlesList = new ArrayList<String>();

        // titles follow the order of paymentMethods, so the picked index maps back to a method
        for (PaymentMethod someMethod : paymentMethods) {
            // A method whose lower-cased name equals CSPaymentMethod.Cash shows its friendly name.
            // Other methods show their own names only when CSDefaultCreditPaymentMethod is
            // showAll; otherwise each is listed under the generic credit label. Example: methods
            // cash, paypal and braintree without showAll give the titles cash's name, Credit,
            // Credit; picking the third still selects braintree by index.
            if (someMethod.name.toLowerCase().equals(CSPaymentMethod.Cash))
                titlesList.add(someMethod.friendlyName);
            else {
                if (AppSettings.getInstance().CSDefaultCreditPaymentMethod.equals("showAll"))
                    titlesList.add(someMethod.friendlyName);
                else
                    titlesList.add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit));
            }
        }

        // An empty method list means no payment can be offered, so the picker is skipped and the
        // disabled-payment error is returned.
        if (titlesList.size() == 0) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_continue_booking_payment_disabled);
        }

        if (errorString.equals(SQError.NoErr)) {
            GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalized(R.string.payment_methods), titlesList, new MapCallback() {
                @Override
                public void onComplete(String errorString, Map returnValue) {
                    PaymentMethod paymentMethod = null;
                    if (errorString.equals(SQError.NoErr)) {
                        // The picker reports the position of the chosen entry under MapKeyIndex.
                        Integer selectedIndex = (Integer) returnValue.get("MapKeyIndex");

                        // An index at or past the list size is reported as if no method had been
                        // selected.
                        if (selectedIndex < paymentMethods.size()) {
                            paymentMethod = paymentMethods.get(selectedIndex);
                        } else {
                            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_must_select_payment_method);
                        }
                    }

                    // The callback always receives both values; paymentMethod stays null whenever
                    // errorString is set.
                    completionBlock.onComplete(paymentMethod, errorString);
                }
            });
        } else {
            completionBlock.onComplete(null, errorString);
        }
    }

    /**
     * Shows the failure text with Retry, Change payment method and Cancel. Retry pays again with
     * currentPaymentMethod. Change picks a new method, requests a new price and pays, confirming
     * non-cash totals first. Cancel, a picker error or an index outside the options ends with the
     * cancelled-request message. Each outcome answers the finished block saved by payWith, so
     * payWith must have run first.
     */
    public void paymentFailedForBookings(final PaymentMethod paymentMethod, final ArrayList<Booking_Obj> bookingObjects, String errorMessage) {

        final String retryTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.retry);
        final String changeTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.change_payment_method);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel);

        final ArrayList<String> options = new ArrayList<>();

        options.add(retryTitle);
        options.add(changeTitle);
        options.add(cancelTitle);

        GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalized(R.string.payment_failed), errorMessage, options, null, true, new MapCallback() {
            @Override
            public void onComplete(String error, Map returnValue) {

                String selectedTitle = cancelTitle;
                // The chosen index maps into options; an index at or past its size leaves
                // cancelTitle selected.
                Integer index = (Integer) returnValue.get("MapKeyIndex");
                if (index < options.size()) {
                    selectedTitle = options.get(index);
                }

                if (error.equals(SQError.NoErr) && !selectedTitle.equals(cancelTitle)) {

                    if (selectedTitle.equals(changeTitle)) {

                        PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
                            @Override
                            public void onComplete(final PaymentMethod chosenPaymentMethod, String errorString) {

                                if (errorString.equals(SQError.NoErr)) {

                                    // Only payment_method changes here; the route points stay as
                                    // they are.
                                    for (Booking_Obj someBooking : bookingObjects) {
                                        someBooking.Booking.payment_method = chosenPaymentMethod.name;
                                    }

                                    BookingManager.getInstance().requestPriceForBookings(bookingObjects, new PriceCallback() {
                                        @Override
                                        public void onComplete(ArrayList<Booking_Obj> orderList, Double value, String errorString) {
                                            if (errorString.equals(SQError.NoErr)) {
                                                if (!orderList.get(0).Booking.payment_method.equals(CSPaymentMethod.Cash)) {

                                                    String messageString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.are_you_sure_you_want_to_continue) + "\n"
                                                            + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " : "
                                                            + Utilities.formatPrice(value);

                                                    GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalized(R.string.booking), messageString, LocalizationManager.getLocalizedStringCapitalized(R.string.ok), LocalizationManager.getLocalizedStringCapitalized(R.string.cancel), new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            // Paying again reuses the saved finished block, so
                                                            // the original caller receives the outcome of the
                                                            // new attempt.
                                                            payWith(chosenPaymentMethod, bookingObjects, PaymentManagerFinishedPaymentBlock);
                                                        }
                                                    }, new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            PaymentManagerFinishedPaymentBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request), null);
                                                        }
                                                    });
                                                } else {
                                                    payWith(chosenPaymentMethod, bookingObjects, PaymentManagerFinishedPaymentBlock);
                                                }
                                            } else {
                                                PaymentManagerFinishedPaymentBlock.onComplete(errorString, null);
                                            }
                                        }
                                    });
                                } else {
                                    PaymentManagerFinishedPaymentBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request), null);
                                }
                            }
                        });
                    } else {
                        // Retry calls payWith again with the last method, which rebuilds the run
                        // state and total from the same bookings.
                        payWith(currentPaymentMethod, bookingObjects, PaymentManagerFinishedPaymentBlock);
                    }
                } else {
                    // The bookings are not changed here; the run ends with a failure message and
                    // no result.
                    PaymentManagerFinishedPaymentBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request), null);
                }
            }
        });
    }
    //endregion
}
