/*
 * Wraps a route checkpoint, its data type and its source in a BookingDataHolder and posts it on
 * the default EventBus, where subscribers for that holder type receive it.
 */
package driver.insoftdev.androidpassenger.managers;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

/**
 * Posts booking data changes on the default EventBus.
 */
public class EventBusManager {
    public static void postNewBookingData(RouteCheckpoint data, int dataType, int dataSource) {
        BookingDataHolder holder = new BookingDataHolder();
        holder.data = data;
        holder.dataType = dataType;
        holder.dataSource = dataSource;
        EventBus.getDefault().post(holder);
    }
}
