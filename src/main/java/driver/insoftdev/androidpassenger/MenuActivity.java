/*
 * Runs the main booking screen. It builds a map-backed RelativeLayout holding a price view, a
 * booking form, a menu button and a quick-actions label, and it binds ApplicationService to start
 * location tracking and the socket connection. It also reacts to NotificationCenter broadcasts
 * from the price view, the map and the account manager. A booking request from the price view
 * starts a chain of callbacks: AD rule, payment details, payment method and price, posting with an
 * optional timed driver search, then payment. Braintree, PayPal and card.io results go to
 * PaymentManager.
 */
package driver.insoftdev.androidpassenger;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import driver.insoftdev.androidpassenger.customViews.ADTimedView;
import driver.insoftdev.androidpassenger.customViews.BookingFormView;
import driver.insoftdev.androidpassenger.customViews.PriceView;
import driver.insoftdev.androidpassenger.fragments.ContactDialogFragment;
import driver.insoftdev.androidpassenger.fragments.HistoryDialogFragment;
import driver.insoftdev.androidpassenger.fragments.MyProfileDialogFragment;
import driver.insoftdev.androidpassenger.fragments.SimpleWebViewDialogFragment;
import driver.insoftdev.androidpassenger.fragments.VouchersDialogFragment;
import driver.insoftdev.androidpassenger.interfaces.ADRuleBlock;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.PaymentMethodCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.interfaces.SuccessBlock;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ApplicationService;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.MapManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.managers.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Map;

/**
 * Root activity for booking. It implements PaymentMethodNonceCreatedListener so that a Braintree
 * nonce reaching this activity directly ends in the same PaymentManager call as the drop-in
 * activity result. Most state lives in singletons: AppSettings, BookingManager, PaymentManager and
 * MapManager.
 */
public class MenuActivity extends FragmentActivity implements PaymentMethodNonceCreatedListener {

    /**
     * Direction codes for toggleMenuButtons. UP and DOWN are the only values it acts on, and any
     * other integer leaves the buttons where they are.
     */
    private static int UP = 1;
    private static int DOWN = 2;

    //UI elements
    static int testPosition = 5000;
    /**
     * Root of the whole screen. Every control built here is added to it, and after setContentView
     * it is the first child of android.R.id.content, which is how updateUIColors finds it.
     */
    RelativeLayout mainView;
    /**
     * Price panel. Its viewLayout height is the distance by which the quick-actions label and the
     * menu buttons are shifted, and its isHidden flag decides whether the label starts shifted up.
     */
    PriceView bookingPriceView;
    /**
     * Booking form. Its bottomOffsetView is set to the price view's layout before initComponents
     * runs, so the price view must exist before the form is built.
     */
    BookingFormView bookingForm;
    TextView quickActionsButton;
    Button trackButton;
    /**
     * Menu image buttons in the order they were added. The first entry is the layout anchor for
     * any later ones, and toggleMenuButtons moves all of them together.
     */
    ArrayList<ImageView> menuButtons = new ArrayList();
    /**
     * Label across the top between the side margins. It is created INVISIBLE, so it takes up space
     * without drawing anything.
     */
    TextView nearbyDriverView;

    /**
     * Written by onWindowFocusChanged. While isBackPressed is set, losing focus still leaves this
     * flag true.
     */
    public static boolean isWindowFocused = false;
    public static boolean isBackPressed = false;
    public static boolean isAppWentToBg = false;
    public static boolean isCheckIn = false;
    /**
     * Shared by the loading animation, the progress-text receiver and the AD flow. It is created
     * only on the normal onCreate path, so it stays null when onCreate redirects to login, which
     * is why its users check for null.
     */
    private ProgressDialog progressDialog;

    /**
     * Set once the binder connects. Until then startApplicationService, stopApplicationService and
     * the permission callback skip their service calls.
     */
    ApplicationService applicationService;
    /**
     * True from onServiceConnected until onServiceDisconnected. It gates bindService and the
     * unbind in stopApplicationService.
     */
    boolean mBound = false;

    /**
     * Each receiver below is created in initNotificationListeners, registered with
     * NotificationCenter under one notification name, and unregistered in onDestroy.
     */
    private BroadcastReceiver newLocation;
    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver postBooking;
    private BroadcastReceiver progressUpdate;

    private BroadcastReceiver priceViewWillHide;
    private BroadcastReceiver priceViewWillShow;

    private BroadcastReceiver priceViewAddReturn;
    private BroadcastReceiver priceViewRemoveReturn;

    private BroadcastReceiver mapDragStarted;
    private BroadcastReceiver mapDragEnded;

    private MapManager mapManager; //the map this screen built, released in onDestroy

    /**
     * Requests a binding only when none is recorded. BIND_AUTO_CREATE creates ApplicationService
     * if it is not running, and the outcome arrives later, asynchronously, in mConnection.
     */
    private void bindService() {
        if(!mBound) {
            // Bind to ApplicationService
            Intent intent = new Intent(this, ApplicationService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The connection callback starts the service's work as soon as the binding is made, so
     * location tracking and the socket begin without any further call from the activity.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to ApplicationService, cast the IBinder and get the ApplicationService instance
            ApplicationService.LocalBinder binder = (ApplicationService.LocalBinder) service ;
            // The cast works only because ApplicationService returns its LocalBinder, which is
            // valid for a service in this process.
            applicationService = binder.getService();
            mBound = true;

            // Starting here rather than in onCreate ensures applicationService is non-null when
            // startApplicationService runs.
            startApplicationService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The applicationService reference is kept, so the stop and
            // start methods can still call into it after a disconnect.
            mBound = false;
        }
    };

    /**
     * Starts the location client at once. The socket is opened only after SNotificationManager has
     * fetched its notification templates, so incoming socket events always find the templates
     * loaded. Before the service is bound this method does nothing.
     */
    public void startApplicationService() {
        if(applicationService != null) {
            applicationService.startLocationClient();

            //NOTE: Initialize notifications
            SNotificationManager.getInstance().getNotificationTemplates(new SQResult() {
                @Override
                public void onComplete() {
                    applicationService.startSocketIO();
                }
            });
        }
    }

    /**
     * Stops the location client and the socket, then unbinds. Any exception from unbindService,
     * such as the one thrown for a connection that is no longer registered, is swallowed, so
     * calling this more than once does no harm.
     */
    public void stopApplicationService() {
        if(applicationService != null) {
            applicationService.stopLocationClient();
            applicationService.stopSocketIO();
        }
        if(mBound) {
            try {
                unbindService(mConnection);
            }
            catch(Exception e) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a displayed map the screen cannot be built, so the user is sent to LoginActivity
        // on a fresh cleared task and this activity finishes. None of the UI fields, the progress
        // dialog or the receivers are created on this path, and later callbacks must cope with
        // those nulls.
        if(AppSettings.getInstance().CSDisplayedMap == null) {
            Intent newIntent = new Intent(this, LoginActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
            finish();
        }
        else {
            // Makes this activity the default context and activity used by the managers and
            // GlobalNotifier for dialogs and popups.
            AppSettings.setDefaultContext(this);
            AppSettings.setDefaultActivity(this);

            // Create the root layout
            mainView = new RelativeLayout(this);
            RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mainView.setBackgroundColor(Color.WHITE);
            // Created before any view work so the booking flow and the progress receiver can
            // update it from the start.
            progressDialog = new ProgressDialog(this);

            //Add map
            MapManager.getInstance().initMapManager(AppSettings.getInstance().CSDisplayedMap,savedInstanceState,this,mainView);
            // Keeps the singleton instance that was just set up, so onDestroy can call cleanUp on
            // it.
            mapManager = MapManager.getInstance();


            //Add all components
            setContentView(mainView, mainLayoutParams);

            // Runs after setContentView. The controls are added to mainView, which is already
            // attached, and their layout rules refer to each other's ids.
            addUIElements();

            // Must follow setContentView, because it ends with updateUIColors, which reads the
            // first child of the content view and would get null before any content is set.
            initNotificationListeners();
            // Binding last means the service's first events arrive after the receivers and views
            // exist.
            bindService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ACTIVITY_REQUEST_BRAINTREE carries the Braintree drop-in result. On RESULT_OK it delivers the
        // nonce, otherwise an empty nonce with an error string, and PaymentManager is told either
        // way.
        if (requestCode == PaymentManager.ACTIVITY_REQUEST_BRAINTREE) {
            // Defaults for the failure path: an empty nonce, replaced only when resultCode is
            // RESULT_OK.
            String nonce = "";
            String errorString = SQError.NoErr;
            if (resultCode == RESULT_OK) {
                // The nonce is read from the drop-in extra by its literal key. A RESULT_OK intent
                // without that extra would give null here.
                PaymentMethodNonce paymentMethodNonce = data.getParcelableExtra(
                        "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE"
                );
                nonce = paymentMethodNonce.getNonce();
            }
            else {
                errorString = "Couldn't get payment details";
            }
            // Always called for this request code, so PaymentManager's pending Braintree request
            // is completed whether the user paid or backed out.
            PaymentManager.braintreeActivityFinished(nonce, errorString);
        }
        else if (requestCode == PaymentManager.ACTIVITY_REQUEST_PAYPAL) {
            // ACTIVITY_REQUEST_PAYPAL carries the PayPal result. RESULT_EXTRAS_INVALID and RESULT_CANCELED get
            // their own messages, and any other result code is ignored.
            if (resultCode == RESULT_OK) {
                // The confirmation parcel is passed on together with NoErr. The two error branches
                // below pass null instead.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                PaymentManager.paypalActivityFinised(confirm, SQError.NoErr);
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                PaymentManager.paypalActivityFinised(null, "Invalid payment details");
            }
            else if (resultCode == RESULT_CANCELED) {
                PaymentManager.paypalActivityFinised(null, "You canceled the payment process");
            }
        }
        else if (requestCode == PaymentManager.ACTIVITY_REQUEST_CARD_IO) {
            // ACTIVITY_REQUEST_CARD_IO carries a card.io scan. data can be null here, and a null scanResult
            // is passed on as is.
            CreditCard scanResult = null;
            // A cancelled scan can return no intent or an intent without the scan extra. Both
            // cases leave scanResult null.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            }
            // Called for every card.io result, with null meaning no card was scanned.
            PaymentManager.cardIOActivityFinised(scanResult);
        }
    }

    /**
     * Called by the Braintree library with a ready nonce, outside the onActivityResult path.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Same completion path as ACTIVITY_REQUEST_BRAINTREE, always with no error.
        PaymentManager.braintreeActivityFinished(paymentMethodNonce.getNonce(), SQError.NoErr);
    }

    /**
     * The order matters. The menu button comes first so that it anchors any later menu buttons.
     * The price view must exist before the booking form, whose bottomOffsetView is the price
     * view's layout. The form must exist before the quick-actions label, which aligns to the
     * form's linearFormLayout id and reads bookingPriceView.isHidden.
     */
    public void addUIElements() {

        addMainMenuButton();
        addPriceView();
        addBookingForm();

        addQuickActionsButton();
        addNearbyDriversView();
    }

    /**
     * Builds the bold "plus details" text label that opens the quick-actions popup. It is
     * right-aligned and anchored to the top of the form layout, with a negative top margin that
     * lifts it 30 units above the form.
     */
    private void addQuickActionsButton() {
        quickActionsButton = new TextView(this);
        quickActionsButton.setText(LocalizationManager.getLocalizedString(R.string.plus_details));
        quickActionsButton.setSingleLine();
        quickActionsButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
        quickActionsButton.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        quickActionsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        quickActionsButton.setBackgroundColor(Color.TRANSPARENT);
        // A generated id is needed because the RelativeLayout rules of other views can only refer
        // to views that have ids.
        quickActionsButton.setId(Utilities.getNextViewID());

        // Width 100 and height 25 go through Utilities.getDPFromPixels, the same conversion used
        // for every size on this screen.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(Utilities.getDPFromPixels(100), Utilities.getDPFromPixels(25));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_TOP, bookingForm.linearFormLayout.getId());
        buttonParams.setMargins(0, Utilities.getDPFromPixels(-30), Utilities.getDPFromPixels(5), 0);

        mainView.addView(quickActionsButton, buttonParams);

        // If the price panel is showing when the label is created, the label is moved up by the
        // panel's height, as the priceViewWillShow receiver does later.
        if(!bookingPriceView.isHidden) {
            quickActionsButton.animate()
                    .translationY(-bookingPriceView.viewLayout.getHeight())
                    .setDuration(AppSettings.viewsAnimationDuration);
        }

        //Set actions
        quickActionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuickActionsMenu(v);
            }
        });
    }

    /**
     * Creates the top-left hamburger image, tints it with the controls color and opens the main
     * popup menu on tap.
     */
    private void addMainMenuButton() {
        ImageView mainMenuButton = new ImageView(this);
        mainMenuButton.setImageResource(R.drawable.menu_icon);
        mainMenuButton.setScaleType(ImageView.ScaleType.FIT_XY);
        ColorManager.setColorForImageView(mainMenuButton, ColorManager.controlsColor);

        addMenuButton(mainMenuButton);

        //Set actions
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu(v);
            }
        });
    }

    /**
     * Places a 40 by 40 image button on the left edge with 10-unit margins and records it in
     * menuButtons. The first button is pinned to the parent's top. Each later one aligns its
     * bottom with the first button's, so at equal sizes they share the same vertical position.
     */
    private void addMenuButton(ImageView imageButton) {
        imageButton.setId(Utilities.getNextViewID());

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(Utilities.getDPFromPixels(40), Utilities.getDPFromPixels(40));

        if (menuButtons.size() > 0) {
            buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, menuButtons.get(0).getId());
        }
        else {
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        buttonParams.setMargins(Utilities.getDPFromPixels(10), Utilities.getDPFromPixels(10), 0, 0);

        mainView.addView(imageButton, buttonParams);

        menuButtons.add(imageButton);
    }

    /**
     * Moves every menu button as a group. UP animates translationY back to 0. DOWN pushes each one
     * down by the price panel's current height; for a 120-pixel panel every button ends at
     * translationY 120. Both use the shared views animation duration.
     */
    public void toggleMenuButtons(int direction) {
        //toggle up
        for (ImageView imageButton : menuButtons) {
            if (direction == UP) {
                imageButton.animate()
                        .translationY(0)
                        .setDuration(AppSettings.viewsAnimationDuration);
            }
            else if (direction == DOWN){
                imageButton.animate()
                        .translationY(bookingPriceView.viewLayout.getHeight())
                        .setDuration(AppSettings.viewsAnimationDuration);
            }
        }
    }

    /**
     * PriceView attaches its own views to mainView. Its viewLayout is read right afterwards by
     * addBookingForm.
     */
    private void addPriceView() {
        bookingPriceView = new PriceView();
        bookingPriceView.initComponents(mainView, this);
    }

    /**
     * Sets the offset view before initComponents so the form can lay itself out above the price
     * panel from the start.
     */
    private void addBookingForm() {
        bookingForm = new BookingFormView();
        bookingForm.bottomOffsetView = bookingPriceView.viewLayout;

        bookingForm.initComponents(mainView, this);
    }

    /**
     * Text size is one step below the form size, so a form size of 16 gives 15 sp. The label spans
     * the width between 50-unit side margins and starts hidden.
     */
    private void addNearbyDriversView() {
        nearbyDriverView = new TextView(this);
        nearbyDriverView.setTextColor(Color.parseColor(ColorManager.labelsColor));
        nearbyDriverView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() - 1);
        nearbyDriverView.setGravity(Gravity.CENTER);
        nearbyDriverView.setMinHeight(Utilities.getDPFromPixels(40));
        nearbyDriverView.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(Utilities.getDPFromPixels(50), Utilities.getDPFromPixels(10), Utilities.getDPFromPixels(50), 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        mainView.addView(nearbyDriverView, params);
    }

    /**
     * Reports each start of this activity to Utilities as the app coming to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utilities.applicationWillEnterForeground();
    }

    /**
     * Paired with onStart, so every stop is reported as going to the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Utilities.applicationDidEnterBackground();
    }

    /**
     * Builds one BroadcastReceiver per NotificationCenter event this screen reacts to, registers
     * them all, and applies the background color.
     */
    private void initNotificationListeners() {
        newLocation = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getStringExtra("message");
            }
        };

        // On logout the service work is stopped first, then LoginActivity is started on a cleared
        // task and this activity finishes. didInit is reset on this instance.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopApplicationService();
                Intent newIntent = new Intent(MenuActivity.this, LoginActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
                finish();
                didInit = false;
            }
        };

        // A booking request from the price view starts the full submission flow in postBooking.
        postBooking = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postBooking();
            }
        };

        // Replaces the progress dialog text with the message extra. The check skips the update
        // when the dialog was never created.
        progressUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(progressDialog != null) {
                    progressDialog.setMessage(intent.getStringExtra("message"));
                }
            }
        };

        // When the price panel hides, the quick-actions label animates back to its resting
        // position.
        priceViewWillHide = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(quickActionsButton != null) {
                    quickActionsButton.animate()
                            .translationY(0)
                            .setDuration(AppSettings.viewsAnimationDuration);
                }
            }
        };

        // When the price panel shows, the label is lifted by the panel's height so it stays above
        // it. For a 90-pixel panel the label ends at translationY -90.
        priceViewWillShow = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(quickActionsButton != null) {
                    quickActionsButton.animate().translationY(-bookingPriceView.viewLayout.getHeight())
                            .setDuration(AppSettings.viewsAnimationDuration);
                }
            }
        };

        // Return-journey requests from the price view go to the booking form, the same call the
        // quick-actions menu makes.
        priceViewAddReturn = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bookingForm.addReturnPickupTimeEntry();
            }
        };

        priceViewRemoveReturn = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bookingForm.removeReturnPickupTimeEntry();
            }
        };

        // While the user drags the map the label and the form are hidden with animation. Any
        // exception from these view calls is swallowed.
        mapDragStarted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    hideQuickActionsButton();
                    bookingForm.hideViewAnimated(true);
                }
                catch(Exception e){}
            }
        };

        // When the drag ends both come back. showQuickActionsButton waits for the views animation
        // duration before fading in.
        mapDragEnded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    showQuickActionsButton();
                    bookingForm.showViewAnimated(true);
                }
                catch(Exception e) {}
            }
        };

        // Each receiver is tied to one notification name, and onDestroy unregisters the same ten
        // receivers.
        NotificationCenter.registerReceiver(newLocation, NotificationCenter.CSGPSManagerNewAddress);
        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
        NotificationCenter.registerReceiver(postBooking, NotificationCenter.CSPriceViewRequestedBook);
        NotificationCenter.registerReceiver(progressUpdate, NotificationCenter.CSLoadingManagerUpdateText);
        NotificationCenter.registerReceiver(priceViewWillHide, NotificationCenter.CSPriceViewWillHide);
        NotificationCenter.registerReceiver(priceViewWillShow, NotificationCenter.CSPriceViewWillShow);
        NotificationCenter.registerReceiver(priceViewAddReturn, NotificationCenter.CSPriceViewAddReturn);
        NotificationCenter.registerReceiver(priceViewRemoveReturn, NotificationCenter.CSPriceViewRemoveReturn);

        NotificationCenter.registerReceiver(mapDragStarted, NotificationCenter.CSMapManagerUserInteractionStarted);
        NotificationCenter.registerReceiver(mapDragEnded, NotificationCenter.CSMapManagerUserInteractionEnded);

        // Applies ColorManager.backgroundColor to the root view once the receivers are in place.
        // onResume repeats this.
        updateUIColors();
    }

    /**
     * Undoes onCreate: it unregisters all receivers, cleans up the map this screen built, unbinds
     * the service and stops PayPalService. The unbind and the stop are each wrapped so that a
     * failure in one does not skip the other.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        NotificationCenter.unregisterReceiver(newLocation);
        NotificationCenter.unregisterReceiver(logoutReceiver);
        NotificationCenter.unregisterReceiver(postBooking);
        NotificationCenter.unregisterReceiver(progressUpdate);
        NotificationCenter.unregisterReceiver(priceViewWillHide);
        NotificationCenter.unregisterReceiver(priceViewWillShow);
        NotificationCenter.unregisterReceiver(priceViewAddReturn);
        NotificationCenter.unregisterReceiver(priceViewRemoveReturn);
        NotificationCenter.unregisterReceiver(mapDragStarted);
        NotificationCenter.unregisterReceiver(mapDragEnded);
        // mapManager stays null when onCreate redirected to login, hence the check.
        if (mapManager != null) mapManager.cleanUp();

        try {
            // The service bound in onCreate is released with the activity; it may already be
            // unbound by logout.
            unbindService(mConnection);
        }
        catch(Exception e) {}

        // Stops the PayPal SDK service, ignoring any exception it throws.
        try {
            stopService(new Intent(this, PayPalService.class));
        }
        catch(Exception e) {}
    }

    /**
     * Marks the app as running and in the foreground, and resets the default context and activity
     * to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;
        // A CountDownTimer with both total and interval at 100 ms fires onFinish about 100 ms
        // after resume, so CSNotificationApplicationBecameActive is posted after onResume has
        // returned instead of during it.
        new CountDownTimer(100, 100) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationBecameActive);
            }
        }.start();

        // Set again on every resume so that the shared default context and activity point back to
        // this screen after another activity has been shown.
        AppSettings.setDefaultContext(this);
        AppSettings.setDefaultActivity(this);

        updateUIColors();
    }

    /**
     * Flags the app as backgrounded and broadcasts CSNotificationApplicationDidEnterBackground on
     * every pause, including when a dialog activity covers this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.appInBackground = true;
        NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationDidEnterBackground);
    }

    /**
     * Makes sure the price panel is hidden only on the first focus change, when the window is laid
     * out and panel heights are known.
     */
    private boolean didInit = false;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!didInit) {
            didInit = true;
            //NOTE: hide the price view the first time the window gains focus
            bookingPriceView.hideViewAnimated(false, true);
        }
        isWindowFocused = hasFocus;

        // A focus loss that follows a back press is not recorded: the flag is cleared and
        // isWindowFocused is forced back to true.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Configuration changes are only handed to the superclass. Nothing on this screen is rebuilt
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the main popup from localized titles. The popup returns the chosen position under
     * MapKeyIndex. The action is picked by comparing the title at that position, so reordering
     * menuItems does not break the branches. If two titles were localized identically, the earlier
     * branch in the chain would win. A non-NoErr result does nothing.
     */
    private void showMainMenu(View sender) {
        String profileTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.my_profile);
        String bookingsTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.my_bookings);
        String logoutTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.logout);
        String vouchersTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.vouchers);
        String cardTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.credit_card);
        String tcTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.terms_and_conditions);
        String cotactTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.contact);
        String settingsTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.ui_settings);

        final ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add(profileTitle);
        menuItems.add(vouchersTitle);
        menuItems.add(cardTitle);
        menuItems.add(bookingsTitle);
        menuItems.add(cotactTitle);
        menuItems.add(settingsTitle);
        menuItems.add(tcTitle);
        menuItems.add(logoutTitle);

        // GlobalNotifier shows the popup anchored to the tapped view and reports back through the
        // MapCallback.
        GlobalNotifier.displayPopupMenu(sender, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                if(errorString.equals(SQError.NoErr)) {
                    Integer selectedIndex = (Integer)resultMap.get("MapKeyIndex");
                    // selectedIndex is an index into menuItems, built in the same order the popup
                    // was given.
                    String selectedTitle = menuItems.get(selectedIndex);

                    if(selectedTitle.equals(logoutTitle)) {
                        logout();
                    }
                    else if(selectedTitle.equals(profileTitle)){
                        MyProfileDialogFragment newFragment = new MyProfileDialogFragment();
                        // The profile dialog receives the current Client object from
                        // AccountManager.
                        newFragment.clientProfile = AccountManager.getInstance().Client;
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        newFragment.show(fragmentManager, "myProfileDialog");
                    }
                    else if(selectedTitle.equals(vouchersTitle)) {
                        VouchersDialogFragment newFragment = new VouchersDialogFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        newFragment.show(fragmentManager, "dialog");
                    }
                    else if(selectedTitle.equals(cardTitle)) {
                        // A blocking loading dialog is shown before card details are requested,
                        // and it is dismissed in the callback whatever the outcome. Only errors
                        // produce a warning.
                        playLoadingAnimationBlocking(true);

                        BookingManager.getPaymentManager().displayAccountCardDetails(null, new StringBlock() {
                            @Override
                            public void onComplete(String errorString) {
                                stopLoadingAnimation();
                                if(!errorString.equals(SQError.NoErr)) {
                                    GlobalNotifier.displayWarningMessage(errorString);
                                }
                            }
                        });
                    }
                    else if(selectedTitle.equals(bookingsTitle)) {
                        HistoryDialogFragment newFragment = new HistoryDialogFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        newFragment.show(fragmentManager, "dialog");
                    }
                    else if(selectedTitle.equals(tcTitle)) {
                        // Terms and conditions are fetched first. On success the returned object
                        // is cast to String and loaded as HTML. On any error a page_unavailable
                        // warning is shown instead.
                        AccountManager.getInstance().getTermsAndConditions(new ObjectCallback() {
                            @Override
                            public void onComplete(String errorString, Object object) {
                                if(errorString.equals(SQError.NoErr)) {
                                    SimpleWebViewDialogFragment newFragment = new SimpleWebViewDialogFragment();
                                    newFragment.htmlStringToLoad = (String)object;
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    newFragment.show(fragmentManager, "simpleWebViewDialog");
                                }
                                else {
                                    GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.page_unavailable));
                                }
                            }
                        });
                    }
                    else if(selectedTitle.equals(cotactTitle)) {
                        ContactDialogFragment newFragment = new ContactDialogFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        newFragment.show(fragmentManager, "contactDialog");
                    }
                    else if(selectedTitle.equals(settingsTitle)) {
                        // Settings opens as a separate activity, started from the shared default
                        // context.
                        Intent i = new Intent(AppSettings.getDefaultContext(), SettingsActivity.class);
                        startActivity(i);
                    }
                }
            }
        }, menuItems, AppSettings.getDefaultContext());
    }
    
    /**
     * Builds the quick-actions popup. The via entries appear only when CSBookingMaxViaLocations is
     * above 0. With 0 the list is payment method, add return, remove return. With 2 it is payment
     * method, add via, remove via, add return, remove return. Selection is matched by title, as in
     * the main menu.
     */
    private void showQuickActionsMenu(View sender) {
        String paymentMethodTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.payment_method);
        String addViaTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.add_via);
        String removeViaTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.remove_via);
        String addReturn = LocalizationManager.getLocalizedStringCapitalized(R.string.add_return_journey);
        String removeReturn = LocalizationManager.getLocalizedStringCapitalized(R.string.remove_return_journey);

        final ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(paymentMethodTitle);
        if(AppSettings.getInstance().CSBookingMaxViaLocations > 0) {
            menuItems.add(addViaTitle);
            menuItems.add(removeViaTitle);
        }
        menuItems.add(addReturn);
        menuItems.add(removeReturn);

        GlobalNotifier.displayPopupMenu(sender, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                if(errorString.equals(SQError.NoErr)) {
                    Integer selectedIndex = (Integer)resultMap.get("MapKeyIndex");
                    String selectedTitle = menuItems.get(selectedIndex);

                    if(selectedTitle.equals(paymentMethodTitle)) {
                        selectDefaultPaymentMethod();
                    }
                    else if(selectedTitle.equals(addViaTitle)) {
                        bookingForm.addViaEntry();
                    }
                    else if(selectedTitle.equals(removeViaTitle)) {
                        bookingForm.removeViaEntry();
                    }
                    else if(selectedTitle.equals(addReturn)) {
                        bookingForm.addReturnPickupTimeEntry();
                    }
                    else if(selectedTitle.equals(removeReturn)) {
                        bookingForm.removeReturnPickupTimeEntry();
                    }
                    else {
                        GlobalNotifier.displayInfoMessage("Coming soon!");
                    }
                }
            }
        }, menuItems, AppSettings.getDefaultContext());
    }

    /**
     * Opens PaymentManager's method picker and stores the chosen method on BookingManager. On any
     * error the current method is left unchanged.
     */
    public void selectDefaultPaymentMethod() {
        PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
            @Override
            public void onComplete(PaymentMethod chosenMethod, String errorString) {
                if(errorString.equals(SQError.NoErr)) {
                    BookingManager.getInstance().setPaymentMethod(chosenMethod);
                }
            }
        });
    }

    /**
     * Submits the current booking. The UI is locked and postingInProgress is set first, and every
     * failure branch below ends in unlockUI, which clears the flag and shows the form again. The
     * block defined next holds the posting step. It runs only after the AD rule and payment
     * details are known and a payment method is settled, and callers always pass null for its
     * error argument.
     */
    private void postBooking() {
        playLoadingAnimationBlocking(true);
        hideBookingUI();
        // Marks the booking manager as busy until unlockUI or a completion path resets it.
        BookingManager.getInstance().postingInProgress = true;

        final ADRuleBlock postBooking = new ADRuleBlock() {
            @Override
            public void onComplete(final ADRule adRule, boolean withAd, String errorString) {
                // With AD enabled, three things run together: a countdown view, a listener waiting
                // for a driver to accept, and the booking POST. Whichever finishes first decides
                // the result, and the other paths close the timer view or disable the listener.
                if (withAd) {
                    //NOTE: start displaying progress
                    progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.finding_you_a_cab_now));
                    new StringBlock() {
                        @Override
                        public void onComplete(String string) {
                            progressDialog.setMessage(string);
                        }
                    };

                    // The countdown shows the finding-a-cab text and lasts for the rule's
                    // acceptJobTimeout.
                    final ADTimedView timerView = new ADTimedView(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.finding_you_a_cab_now), adRule.rules.acceptJobTimeout);
                    timerView.showWithCompletionBlock(AppSettings.getDefaultContext(), new BoolBlock() {
                        @Override
                        public void onComplete(boolean didCancel) {
                            // The AD listener is disabled as soon as the countdown ends, whether
                            // the user cancelled or time ran out, so a late driver acceptance
                            // cannot start payment.
                            SNotificationManager.getInstance().disableADListener();

                            if (didCancel) {
                                //NOTE: cancel booking
                                cancelCurrentBooking(new MapCallback(){
                                    @Override
                                    public void onComplete(String errorString, Map resultMap) {
                                        unlockUI();
                                        if (!errorString.equals(SQError.NoErr)) {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_driver) +
                                                    "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));

                                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                                        } else {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                                        }
                                    }
                                });
                            } else {
                                // On timeout the no-driver handling decides between waiting
                                // longer, cancelling and calling the operator.
                                completeCurrentBookingWithNoDriverFoundForAdRule(adRule);
                            }
                        }
                    });

                    //NOTE: listen to new bookings accepted by a driver. close this when we receive a notification
                    SNotificationManager.getInstance().fetchADBookingDriverForBooking(BookingManager.getInstance().bookingObj, new SuccessBlock() {
                        @Override
                        public void onComplete(boolean success, String message) {
                            // When a driver accepts, the driver message plus a blank line becomes
                            // the start of the final confirmation text built in
                            // startPaymentWithMessage.
                            if (success) {
                                //NOTE: here we can start the paying / add the booking...
                                startPaymentWithMessage(message + "\n\n");
                            } else {
                                completeCurrentBookingWithNoDriverFoundForAdRule(adRule);
                            }

                            // The timer view is closed after either outcome of the driver search.
                            timerView.close();
                        }
                    });

                    //NOTE: we post the booking - this is a normal POST
                    BookingManager.getInstance().postCurrentBookingsWithCompletionBlock(new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map resultMap) {
                            // If the POST fails, the countdown and the AD listener are torn down
                            // so the UI gets no further AD events for a booking that does not
                            // exist.
                            if (!errorString.equals(SQError.NoErr)) {
                                unlockUI();

                                GlobalNotifier.displayUserMessage(errorString);
                                timerView.close();

                                //NOTE: we will make sure we don't receive events to update UI
                                SNotificationManager.getInstance().disableADListener();
                            } else {
                                //NOTE: start checking for AD
                                SNotificationManager.getInstance().updateADBooking(BookingManager.getInstance().bookingObj);
                            }
                        }
                    });
                }
                else {
                    // Without AD the booking is posted at once and payment starts with no message
                    // prefix when the POST succeeds.
                    BookingManager.getInstance().postCurrentBookingsWithCompletionBlock(new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map resultMap) {
                            if (errorString.equals(SQError.NoErr)) {
                                startPaymentWithMessage("");
                            }
                            else {
                                GlobalNotifier.displayUserMessage(errorString);
                                unlockUI();
                            }
                        }
                    });
                }
            }
        };

        //check if AD for current booking
        AppSettings.getInstance().getADRuleForBooking(BookingManager.getInstance().bookingObj, new ADRuleBlock() {
            // First step of submission: look up the AD rule for the current booking. A lookup
            // error ends the flow with that error shown and the UI unlocked.
            @Override
            public void onComplete(final ADRule adRule, boolean adEnabled, String errorString) {
                // Payment details are loaded before any payment decision so that the payment
                // methods from PaymentManager are available to the branches below.
                if(errorString.equals(SQError.NoErr)) {
                    //NOTE: fetch payment details before paying
                    AppSettings.getInstance().getPaymentDetails(new StringBlock() {
                        @Override
                        public void onComplete(String errorString) {
                            if (!errorString.equals(SQError.NoErr)) {
                                GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) +
                                        "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.retrieve_payment_details_failed));

                                // Failing to load payment details stops the flow here. Nothing has
                                // been posted yet.
                                unlockUI();
                            } else {
                                //NOTE: Payment enabled
                                if (BookingManager.getInstance().bookingObj.isTaxiRegimeBooking) {
                                    //NOTE: we check if the user has a credit card - if is in taxi regime
                                    if (BookingManager.getInstance().bookingObj.Booking.payment_method.toLowerCase().equals(CSPaymentMethod.Braintree.toLowerCase())) {
                                        //NOTE: credit card payment requires a credit card on the account
                                        if (AccountManager.getInstance().CardDetails == null) {
                                            // In taxi regime a Braintree payment needs stored
                                            // CardDetails. Without them the booking is refused
                                            // before posting.
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card_required_for_payment_method));

                                            unlockUI();
                                        } else {
                                            //NOTE: confirm booking if taxi regime and if user has credit card
                                            postBooking.onComplete(adRule, adEnabled, null);
                                        }
                                    }
                                    //NOTE: here we check if the company supports cash payment in taxi regime
                                    else {
                                        // The cash payment method is found by lowercased name. The
                                        // loop does not break, so if several entries match, the
                                        // last one is used.
                                        PaymentMethod paymentMethod = null;
                                        for (PaymentMethod someMethod: PaymentManager.getPaymentMethods()) {
                                            if (someMethod.name.toLowerCase().equals(CSPaymentMethod.Cash)) {
                                                paymentMethod = someMethod;
                                            }
                                        }

                                        // A cash method, when found, is set on the booking before
                                        // posting. Otherwise the user is told that payment is
                                        // disabled and the UI is unlocked.
                                        if (paymentMethod != null) {
                                            BookingManager.getInstance().setPaymentMethod(paymentMethod);

                                            //check AD then post booking
                                            postBooking.onComplete(adRule, adEnabled, null);
                                        }
                                        else {
                                            //NOTE: Cash payment method is not enabled on this company, cannot continue
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_continue_booking_payment_disabled));
                                            unlockUI();
                                        }

                                    }
                                } else {
                                    //NOTE: not taxi regime
                                    SQResult requestPriceAndContinue = new SQResult() {
                                        // Requests the price for the current bookings. For a
                                        // non-cash payment method, a successful price is shown in
                                        // an OK/Cancel dialog whose OK posts the booking, and a
                                        // price error ends the flow. For cash the booking is
                                        // posted without showing the price, whether or not the
                                        // price request succeeded.
                                        @Override
                                        public void onComplete() {
                                            BookingManager.getInstance().requestPriceForCurrentBookingsWithCompletionBlock(new MapCallback() {
                                                @Override
                                                public void onComplete(String priceErrorString, Map resultMap) {
                                                    // This cash check uses case-sensitive equals, unlike
                                                    // the lowercased comparisons in the taxi-regime
                                                    // branch.
                                                    if (!BookingManager.getInstance().bookingObj.Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                                                        if (priceErrorString.equals(SQError.NoErr)) {
                                                            //NOTE: price was correctly estimated, show it to the user
                                                            Double totalPrice = (Double) resultMap.get("MapKeyTotalPrice");
                                                            // The message reads as the total_price_is text, a
                                                            // space, the total from Utilities.formatPrice, a
                                                            // period and the confirmation question. The total
                                                            // comes from the MapKeyTotalPrice entry of the
                                                            // result.
                                                            String messageString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " " + Utilities.formatPrice(totalPrice) +
                                                                    ". " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.are_you_sure_you_want_to_continue);
                                                            // OK leads to posting through the shared block.
                                                            // Cancel shows a message and unlocks the UI, leaving
                                                            // nothing on the server.
                                                            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking), messageString, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel),
                                                                    new SQResult() {
                                                                        @Override
                                                                        public void onComplete() {

                                                                            // NOTE: - Push booking now

                                                                            //check AD and then post booking
                                                                            postBooking.onComplete(adRule, adEnabled, null);
                                                                        }
                                                                    },
                                                                    new SQResult() {
                                                                        @Override
                                                                        public void onComplete() {
                                                                            //NOTE: show alert
                                                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_the_booking_process));

                                                                            unlockUI();
                                                                        }
                                                                    });
                                                        } else {
                                                            //NOTE: price could not be retrieved
                                                            GlobalNotifier.displayUserMessage(priceErrorString);
                                                            unlockUI();
                                                        }
                                                    } else {
                                                        //check AD and then post booking
                                                        postBooking.onComplete(adRule, adEnabled, null);
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    // Shows the payment-method picker. On success it titles the
                                    // progress dialog, stores the method and continues to the
                                    // price step. On error the message is shown and the UI is
                                    // unlocked.
                                    SQResult selectPaymentMethod = new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            //NOTE: we need to present the list of payment methods
                                            PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
                                                @Override
                                                public void onComplete(PaymentMethod chosenMethod, String errorString) {
                                                    if (errorString.equals(SQError.NoErr)) {
                                                        //NOTE: fetching price for received payment method
                                                        progressDialog.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.fetching_price));
                                                        BookingManager.getInstance().setPaymentMethod(chosenMethod);
                                                        // Calls the price block directly, which is why
                                                        // requestPriceAndContinue is declared above this
                                                        // block.
                                                        requestPriceAndContinue.onComplete();
                                                    } else {
                                                        GlobalNotifier.displayUserMessage(errorString);
                                                        unlockUI();
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    //NOTE: check default payment method
                                    PaymentMethod defaultPaymentMethod = DefaultsManager.getDefaultPaymentMethod();

                                    // A saved default method is used only if a method with exactly
                                    // the same name is in the current list and is enabled. A
                                    // default named Cash would not match a listed cash, because
                                    // equals here is case-sensitive, so the picker would be shown
                                    // instead.
                                    if (defaultPaymentMethod != null) {
                                        PaymentMethod foundMethod = null;
                                        for (PaymentMethod somePaymentMethod : PaymentManager.getPaymentMethods()) {
                                            if (somePaymentMethod.name.equals(defaultPaymentMethod.name)) {
                                                foundMethod = somePaymentMethod;
                                                break;
                                            }
                                        }

                                        // With a usable default the picker is skipped and the flow
                                        // goes straight to the price step.
                                        if (foundMethod != null && foundMethod.enabled) {
                                            //NOTE: fetching price for received payment method
                                            BookingManager.getInstance().setPaymentMethod(foundMethod);
                                            requestPriceAndContinue.onComplete();
                                        } else {
                                            //NOTE: select payment method and perform last actions - post booking and check AD
                                            selectPaymentMethod.onComplete();
                                        }
                                    } else {
                                        //NOTE: select payment method and perform last actions - post booking and check AD
                                        selectPaymentMethod.onComplete();
                                    }
                                }
                            }
                        }
                    });
                }
                else {
                    GlobalNotifier.displayUserMessage(errorString);
                    unlockUI();
                }
            }
        });

    }

    /**
     * Handles an AD search that ended with no driver. The UI is unlocked first because every
     * branch ends in a dialog or message. A rule that gives more than one loop for the pickup date
     * offers to keep waiting. A null rule or one loop or fewer leads either to automatic cancel,
     * when CSADCancelNoDriverBookings is set, or to a cancel-or-call dialog.
     */
    private void completeCurrentBookingWithNoDriverFoundForAdRule(ADRule adRule) {
        unlockUI();
        // For example, 2 loops for the pickup date shows the continue-or-cancel dialog, while 1
        // loop falls through to the no-more-tries branch.
        if(adRule != null && adRule.numberOfLoopsForPickup(BookingManager.getInstance().bookingObj.pickupDate()) > 1) {
            //NOTE: ask the user whether to keep waiting or cancel the booking
            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info),
                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_driver_available_at_the_moment) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.continue_searching_or_cancel_booking),
                    LocalizationManager.getLocalizedStringCapitalized(R.string.cancel_booking),
                    LocalizationManager.getLocalizedStringCapitalized(R.string.ok),
                    new SQResult() {
                        @Override
                        public void onComplete() {
                            //NOTE: cancel booking
                            cancelCurrentBooking(new MapCallback(){
                                @Override
                                public void onComplete(String errorString, Map resultMap) {
                                    if(!errorString.equals(SQError.NoErr)) {
                                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_could_not_be_canceled) + "\n" +
                                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));

                                        // The booking could not be cancelled and is still active,
                                        // so its notifications are posted again.
                                        SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                                    }
                                    else {
                                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                                    }
                                }
                            });

                        }
                    },
                    new SQResult() {
                        @Override
                        public void onComplete() {
                            //NOTE: keep waiting
                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                        }
                    });
        }
        else {
            //NOTE: no more tries left - cancel booking
            if(AppSettings.getInstance().CSADCancelNoDriverBookings) {
                // Automatic cancel, controlled by CSADCancelNoDriverBookings. Both outcomes tell
                // the user no driver was found, and a failed cancel also re-posts the
                // notifications.
                cancelCurrentBooking(new MapCallback(){
                    @Override
                    public void onComplete(String errorString, Map resultMap) {
                        if(!errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_driver) + "\n" +
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));

                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                        }
                        else {
                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_driver) + "\n"+
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                        }
                    }
                });
            }
            else {
                //NOTE: ask user to cancel the booking and call the operator to find a driver
                GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info),
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_driver_available_at_the_moment) + ". " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.call_operator_or_cancel_booking),
                        LocalizationManager.getLocalizedStringCapitalized(R.string.cancel_booking),
                        LocalizationManager.getLocalizedStringCapitalized(R.string.call),
                        new SQResult() {
                            @Override
                            public void onComplete() {
                                //NOTE: cancel booking
                                cancelCurrentBooking(new MapCallback(){
                                    @Override
                                    public void onComplete(String errorString, Map resultMap) {
                                        if(!errorString.equals(SQError.NoErr)) {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_could_not_be_canceled) + "\n" +
                                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));

                                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                                        }
                                        else {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                                        }
                                    }
                                });
                            }
                        },
                        new SQResult() {
                            @Override
                            public void onComplete() {
                                //NOTE: call company
                                if(AppSettings.getInstance().CSCompanyPhoneNumber1 != null) {
                                    // The dial URI is "tel:" followed by the trimmed company
                                    // number. ACTION_CALL places the call directly and needs the
                                    // CALL_PHONE permission; the catch turns any failure to start
                                    // it into an unexpected_error warning.
                                    String number = "tel:" + AppSettings.getInstance().CSCompanyPhoneNumber1.trim();
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                    try {
                                        AppSettings.getDefaultContext().startActivity(callIntent);
                                    }
                                    catch(Exception e) {
                                        GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                    }
                                }
                                else {
                                    GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_call_failed_invalid_number));
                                }

                                // After the call attempt, whatever its result, the booking stays
                                // active and its notifications are posted again.
                                SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                            }
                        });
            }
        }
    }

    /**
     * Sets every id in currentBookingIDs to Cancelled with one update call. The caller gets only
     * the error string, with a null map, and a null completionBlock is allowed.
     */
    private void cancelCurrentBooking(final MapCallback completionBlock) {
        BookingManager.getInstance().updateBookingsWithIDs(BookingManager.getInstance().currentBookingIDs, CSBookingStatus.Cancelled, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                if(completionBlock != null) {
                    completionBlock.onComplete(errorString, null);
                }
            }
        });
    }

    /**
     * Pays for all current booking objects with the chosen method. On success it shows a summary
     * starting with message and then the company name, booking references, pickup address, pickup
     * time and a closing line. On failure it cancels the bookings and offers to call the company.
     * Both paths end by unlocking the UI, resetting booking data and resetting the view.
     */
    private void startPaymentWithMessage(final String message) {
        playLoadingAnimationBlocking(true);

        BookingManager.getPaymentManager().payWith(BookingManager.getInstance().chosenPaymentMethod, BookingManager.getBookingObjects() ,new ObjectCallback() {
            @Override
            public void onComplete(final String paymentError, Object object) {
                if(paymentError.equals(SQError.NoErr)) {
                    // message is the prefix from the AD driver acceptance, or empty when posted
                    // without AD.
                    String mainMessage = message;

                    mainMessage = mainMessage + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.thank_you_for_booking_with) + " " + AppSettings.getInstance().CSCompanyName;
                    mainMessage = mainMessage + "\n\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_reference_number) + ": " + BookingManager.getInstance().getCurrentBookingIDsString();
                    mainMessage = mainMessage + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_from) + ": " + BookingManager.getInstance().bookingObj.Booking.pickup_address;
                    mainMessage = mainMessage + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_date_and_time) + ": " + Utilities.getPrettyTimeStringFromDate(BookingManager.getInstance().bookingObj.Booking.pickup_time);
                    mainMessage = mainMessage + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.our_driver_will_arrive_and_pick_you_up_on_time) + ".";

                    GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info), mainMessage,
                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                    unlockUI();

                    // Notifications are posted before resetAllBookingData, because the booking
                    // objects passed here are read from BookingManager and the reset follows right
                    // after.
                    SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                    //NOTE: reset booking manager
                    BookingManager.getInstance().resetAllBookingData();
                    //NOTE: reset view
                    resetView();
                }
                else {
                    //NOTE: update booking status to Cancelled.
                    cancelCurrentBooking(new MapCallback(){
                        @Override
                        public void onComplete(String cancelError, Map resultMap) {
                            // This local message replaces the method's message parameter inside
                            // this callback, so the failure dialog starts with the booking
                            // references and does not include the driver text.
                            String message = "";
                            // The reference ids are read before any reset, since the reset happens
                            // only after the user closes the dialog.
                            message = message + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_reference_number) + ": " + BookingManager.getInstance().getCurrentBookingIDsString();

                            if(cancelError.equals(SQError.NoErr)) {
                                message = message + "\n\n" + paymentError + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled);
                            }
                            else {
                                message = message + "\n\n" + paymentError + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_could_not_be_canceled);

                                // Only when the cancel also fails are the notifications posted
                                // again, because those bookings are still live.
                                SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                            }

                            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_failed), message,
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.call),
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                                    new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            //NOTE: call company
                                            if(AppSettings.getInstance().CSCompanyPhoneNumber1 != null) {
                                                // Same dial logic as the no-driver dialog: tel URI
                                                // from the trimmed number, with failures shown as
                                                // warnings.
                                                String number = "tel:" + AppSettings.getInstance().CSCompanyPhoneNumber1.trim();
                                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                                try {
                                                    AppSettings.getDefaultContext().startActivity(callIntent);
                                                }
                                                catch(Exception e) {
                                                    GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                                }
                                            }
                                            else {
                                                GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_call_failed_invalid_number));
                                            }

                                            // Whether the user chose to call or not, the booking
                                            // data and the form are cleared, so the next booking
                                            // starts empty.
                                            unlockUI();
                                            //NOTE: reset booking manager
                                            BookingManager.getInstance().resetAllBookingData();
                                            //NOTE: reset view
                                            resetView();
                                        }
                                    },
                                    new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            unlockUI();
                                            //NOTE: reset booking manager
                                            BookingManager.getInstance().resetAllBookingData();
                                            //NOTE: reset view
                                            resetView();
                                        }
                                    });
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the screen to a new-booking state. The map is reset, and the price view and form are
     * created if they are missing. An existing form is reset with map auto-zoom switched off while
     * it resets and switched back on afterwards. The loading dialog is dismissed last.
     */
    private void resetView() {
        MapManager.getInstance().resetToDefaults();
        if(bookingPriceView == null) {
            addPriceView();
        }
        if(bookingForm == null) {
            addBookingForm();
        }
        else {
            MapManager.getInstance().setAutoZoom(false);
            bookingForm.resetToDefaults();
            MapManager.getInstance().setAutoZoom(true);
        }
        stopLoadingAnimation();
    }

    /**
     * Ends a busy state. It clears postingInProgress, dismisses the loading dialog and re-enables
     * the form, the price panel and the quick-actions label.
     */
    private void unlockUI() {
        BookingManager.getInstance().postingInProgress = false;
        stopLoadingAnimation();
        showBookingUI();
    }

    /**
     * Hides and disables the form, the price panel and the quick-actions label so nothing can be
     * edited while a booking is in progress.
     */
    private void hideBookingUI() {
        bookingForm.hideAndDisable();
        bookingPriceView.hideAndDisable();
        hideQuickActionsButton();
    }

    /**
     * Mirror of hideBookingUI, called only from unlockUI.
     */
    private void showBookingUI() {
        bookingForm.showAndEnable();
        bookingPriceView.showAndEnable();
        showQuickActionsButton();
    }

    private void setFragment(Fragment currentFragment) {
    }

    /**
     * Asks AccountManager to log out. Leaving this screen is handled by logoutReceiver when
     * CSNotificationAccountManagerLogout arrives.
     */
    public void logout() {

        AccountManager.getInstance().logoutClient();
    }

    private void replaceFragmentOnResume() {
    }

    /**
     * Colors the first child of the content view, which is mainView. It must run after
     * setContentView, because before that there is no child and the call fails.
     */
    public void updateUIColors() {

        View root = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        root.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
    }

    /**
     * Shows the localized please_wait text through showLoadingAnimation.
     */
    private void playLoadingAnimationBlocking(boolean blocking) {
        showLoadingAnimation(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.please_wait));
    }
    
    /**
     * The dialog is made non-cancelable so the user cannot dismiss it during a request. A null
     * dialog is skipped, and any exception from show is swallowed.
     */
    private void showLoadingAnimation(String loadingString) {
        try {
            if (progressDialog != null) {
                progressDialog.setMessage(loadingString);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Dismisses the dialog if it exists and swallows any exception, so it can be called when the
     * dialog was never shown.
     */
    private void stopLoadingAnimation() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {}
    }

    /**
     * A 10 ms fade to 0 with fillAfter keeps the label drawn transparent. The view animation does
     * not change visibility, so disabling the view is what stops taps.
     */
    private void hideQuickActionsButton() {
        try {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(10);
            animation.setFillAfter(true);
            quickActionsButton.startAnimation(animation);
            quickActionsButton.setEnabled(false);
        }
        catch (Exception e) {}
    }

    /**
     * The fade-in starts after the views animation duration and lasts 150 ms. The label is enabled
     * immediately, before it is visible again.
     */
    private void showQuickActionsButton() {
        try {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(150);
            animation.setStartOffset(AppSettings.viewsAnimationDuration);
            animation.setFillAfter(true);
            quickActionsButton.startAnimation(animation);
            quickActionsButton.setEnabled(true);
        }
        catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        // super is not called. With an empty fragment back stack the task is moved to the
        // background instead of finishing the activity, and with fragments on the stack the press
        // is ignored.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 12 is handled. On a first-entry grant the location client is restarted
        // if the service is bound, and other request codes are ignored.
        switch (requestCode) {
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(applicationService != null) {
                        applicationService.startLocationClient();
                    }
                }
                return;
            }
        }
    }
}
