package driver.insoftdev.androidpassenger.managers;

/**
 * EventBus event for one changed booking checkpoint. dataType: 0 pickup, 1 via, 2 dropoff;
 * dataSource 1 = posted by the map itself; data = the RouteCheckpoint, or null when removed.
 */
public class BookingDataHolder {
    public int dataSource;
    public int dataType;
    public Object data;
}
