package driver.insoftdev.androidpassenger.customViews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Price panel of the main screen (a plain object that places viewLayout into the screen's root
 * layout).
 */
public class PriceView {
    public boolean isHidden;
    public View viewLayout;

    public void initComponents(RelativeLayout mainView, Context context) {
        // issue: Booking form, price view and quick actions
        viewLayout = new LinearLayout(context);
        isHidden = true;
    }

    public void hideViewAnimated(boolean animated, boolean arg2) {
        // issue: Booking form, price view and quick actions
    }

    public void hideAndDisable() {
        // issue: Booking form, price view and quick actions
    }

    public void showAndEnable() {
        // issue: Booking form, price view and quick actions
    }
}
