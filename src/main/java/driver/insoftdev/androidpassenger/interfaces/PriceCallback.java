/*
 * Callback that passes a list of Booking_Obj orders, a Double value and an error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

public interface PriceCallback
{
    void onComplete(ArrayList<Booking_Obj> orderList, Double value, String errorString);
}
