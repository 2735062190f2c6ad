package driver.insoftdev.androidpassenger.managers;

/**
 * EventBus event carrying the whole via list (data = ArrayList of RouteCheckpoint); dataSource 1
 * = posted by the map itself.
 */
public class BookingDataViaStructure {
    public int dataSource;
    public Object data;
}
