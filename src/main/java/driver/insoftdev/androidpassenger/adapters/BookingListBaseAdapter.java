/*
 * Feeds a list view one two-line row per booking in the given list. The first line is a bold title
 * with the booking's id and status. The second block has the pretty pickup time, the pickup
 * address, the dropoff address when the booking has one, and the total price. Rows are built once
 * in code and reused through convertView, so each position only sets their text.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;

/**
 * Rows of the booking history list, one per Booking_Obj: reference and status, then pickup time,
 * pickup, dropoff and price.
 */
public class BookingListBaseAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held as given, so the count and the rows follow whatever this list holds when the list view
     * next asks.
     */
    private ArrayList<Booking_Obj> bookings;

    public BookingListBaseAdapter(Context context, ArrayList<Booking_Obj> bookings) {
        this.context = context;
        this.bookings = bookings;
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public Object getItem(int position) {
        return bookings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points at a different booking once the list is
        // reordered or changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row can be cast back to LinearLayout because every row this adapter hands out
        // is one it builds below.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = Utilities.getDPFromPixels(12);
            row.setPadding(padding, padding, padding, padding);
            TextView title = new TextView(context);
            title.setTypeface(ColorManager.appFont_bold);
            title.setTextColor(Color.parseColor(ColorManager.controlsColor));
            TextView details = new TextView(context);
            details.setTextColor(Color.parseColor(ColorManager.textColor));
            // Child 0 is the title and child 1 the details; the text setting below finds them by
            // these indexes.
            row.addView(title);
            row.addView(details);
        }
        Booking_Obj bookingObj = bookings.get(position);
        Booking booking = bookingObj.Booking;
        ((TextView) row.getChildAt(0)).setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking) + " " + booking.id_booking + " · " + booking.status);
        ((TextView) row.getChildAt(1)).setText(Utilities.getPrettyTimeStringFromDate(booking.pickup_time)
                + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup) + ": " + booking.pickup_address
                + (bookingObj.hasNoDropoff() ? "" : "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff) + ": " + booking.dropoff_address)
                + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " " + bookingObj.BookingCharge.total_journey);
        return row;
    }
}
