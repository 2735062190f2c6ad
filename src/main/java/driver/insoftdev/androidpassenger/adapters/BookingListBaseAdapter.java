package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;

/**
 * Rows of the booking history list, one per Booking_Obj.
 */
public class BookingListBaseAdapter extends BaseAdapter {
    private Context context;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // issue: My bookings history
        return convertView != null ? convertView : new View(context);
    }
}
