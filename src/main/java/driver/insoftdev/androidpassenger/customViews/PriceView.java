/*
 * Builds a horizontal panel with the price label, the return switch and the Book button, and docks
 * it at the bottom of the screen. The switch and the button only post notifications for other
 * listeners. While the layout is attached, the panel follows two signals. A started price request
 * shows it with a fetching text and Book disabled. A ServerDistance event shows the summed total
 * or, when its route is empty, hides the panel. Show and hide post CSPriceViewWillShow and
 * CSPriceViewWillHide, which the booking form uses to move above the panel. hideAndDisable keeps
 * the panel away until showAndEnable.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

/**
 * Price panel of the main screen (a plain object that places viewLayout at the bottom of the
 * screen's root layout). It shows while a price is fetched (CSBookingManagerStartedPriceRequest)
 * and priced (a ServerDistance event with a route: the total of BookingManager's bookings), with a
 * Book button and a return-journey switch; an empty route hides it.
 */
public class PriceView {
    /**
     * True from construction until the first show, and again from each hide call onward; show()
     * and the hide paths read it to avoid repeating a transition.
     */
    public boolean isHidden;
    public View viewLayout;

    private TextView priceLabel;
    private CheckBox returnSwitch;
    private Button bookButton;
    private boolean enabled = true;
    /**
     * Whether the last event gave a price; a started request clears it. Book needs it, and
     * showAndEnable only brings the panel back with it.
     */
    private boolean hasPrice;

    public void initComponents(RelativeLayout mainView, Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(Utilities.getNextViewID());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Utilities.getDPFromPixels(8);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.parseColor(ColorManager.subviewsColor));
        viewLayout = layout;

        priceLabel = new TextView(context);
        priceLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        // Weight 1 with zero width lets the label take whatever width the switch and the button
        // leave.
        layout.addView(priceLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        returnSwitch = new CheckBox(context);
        returnSwitch.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.return_journey));
        // No return journey without a dropoff.
        returnSwitch.setVisibility(AppSettings.getInstance().CSForceTaxiRegime ? View.GONE : View.VISIBLE);
        returnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch only announces the wish; its checked state is set again from the
                // number of bookings when the next price arrives.
                NotificationCenter.postNotification(returnSwitch.isChecked() ? NotificationCenter.CSPriceViewAddReturn : NotificationCenter.CSPriceViewRemoveReturn);
            }
        });
        layout.addView(returnSwitch);

        bookButton = new Button(context);
        bookButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.book));
        ColorManager.setColorForButton(bookButton, ColorManager.controlsColor);
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCenter.postNotification(NotificationCenter.CSPriceViewRequestedBook);
            }
        });
        layout.addView(bookButton);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mainView.addView(layout, params);

        // Starts hidden: there is no price before a journey is complete.
        isHidden = true;
        layout.setVisibility(View.INVISIBLE);

        final BroadcastReceiver priceRequestStarted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hasPrice = false;
                priceLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.fetching_price) + "...");
                // Book is disabled while fetching because hasPrice was just cleared.
                updateControls();
                show();
            }
        };
        // Listens while the screen shows it.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                EventBus.getDefault().register(PriceView.this);
                NotificationCenter.registerReceiver(priceRequestStarted, NotificationCenter.CSBookingManagerStartedPriceRequest);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(PriceView.this);
                NotificationCenter.unregisterReceiver(priceRequestStarted);
            }
        });
    }

    /** The priced route of the current bookings; an empty route means there is no price. */
    public void onEventMainThread(ServerDistance route) {
        hasPrice = !route.routePoints.isEmpty();
        if (!hasPrice) {
            if (!isHidden)
                hideViewAnimated(true, true);
            return;
        }
        double total = 0;
        for (Booking_Obj someBooking : BookingManager.getBookingObjects())
            total += Double.parseDouble(someBooking.BookingCharge.total_journey);
        priceLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " " + Utilities.formatPrice(total));
        // More than one booking object means a return journey is priced. setChecked from code does
        // not fire the click listener, so nothing is posted here.
        returnSwitch.setChecked(BookingManager.getBookingObjects().size() > 1);
        updateControls();
        show();
    }

    /** notify: post CSPriceViewWillHide. */
    public void hideViewAnimated(boolean animated, boolean notify) {
        // Passing notify lets the booking form drop back to its lower position.
        if (notify)
            NotificationCenter.postNotification(NotificationCenter.CSPriceViewWillHide);
        isHidden = true;
        viewLayout.animate().translationY(viewLayout.getHeight()).setDuration(animated ? AppSettings.viewsAnimationDuration : 0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The check keeps a show() that started during the animation from being
                        // undone.
                        if (isHidden)
                            viewLayout.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private void show() {
        // Shows only from hidden and only while enabled; a new price for a visible panel just
        // updates its text.
        if (!isHidden || !enabled)
            return;
        isHidden = false;
        // Posted before the panel appears so the booking form moves up with it.
        NotificationCenter.postNotification(NotificationCenter.CSPriceViewWillShow);
        viewLayout.setVisibility(View.VISIBLE);
        viewLayout.animate().translationY(0).setDuration(AppSettings.viewsAnimationDuration);
    }

    private void updateControls() {
        // Book needs both a price and an enabled panel; the switch needs only the latter.
        bookButton.setEnabled(enabled && hasPrice);
        returnSwitch.setEnabled(enabled);
    }

    public void hideAndDisable() {
        enabled = false;
        updateControls();
        // A panel that is already hidden gets no second WillHide.
        if (!isHidden)
            hideViewAnimated(true, true);
    }

    public void showAndEnable() {
        enabled = true;
        updateControls();
        // While a price is still being fetched hasPrice is false, so the panel stays hidden until
        // the ServerDistance event shows it.
        if (hasPrice)
            show();
    }
}
