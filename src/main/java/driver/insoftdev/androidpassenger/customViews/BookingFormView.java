package driver.insoftdev.androidpassenger.customViews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import driver.insoftdev.androidpassenger.Utilities;

/**
 * Booking form of the main screen (a plain object that places linearFormLayout into the screen's
 * root layout, above bottomOffsetView).
 */
public class BookingFormView {
    public View linearFormLayout;
    public View bottomOffsetView;

    public void initComponents(RelativeLayout mainView, Context context) {
        // issue: Booking form, price view and quick actions
        linearFormLayout = new LinearLayout(context);
        linearFormLayout.setId(Utilities.getNextViewID());
    }

    public void addReturnPickupTimeEntry() {
        // issue: Booking form, price view and quick actions
    }

    public void removeReturnPickupTimeEntry() {
        // issue: Booking form, price view and quick actions
    }

    public void addViaEntry() {
        // issue: Booking form, price view and quick actions
    }

    public void removeViaEntry() {
        // issue: Booking form, price view and quick actions
    }

    public void hideViewAnimated(boolean animated) {
        // issue: Booking form, price view and quick actions
    }

    public void showViewAnimated(boolean animated) {
        // issue: Booking form, price view and quick actions
    }

    public void resetToDefaults() {
        // issue: Booking form, price view and quick actions
    }

    public void hideAndDisable() {
        // issue: Booking form, price view and quick actions
    }

    public void showAndEnable() {
        // issue: Booking form, price view and quick actions
    }
}
