package driver.insoftdev.androidpassenger.model.enums;

/** Booking status values as the server sends them. */
public class CSBookingStatus
{
    public static final String Unallocated = "Unallocated";
    public static final String Allocated = "Allocated";
    public static final String PreAllocated = "PreAllocated";
    public static final String Confirmed = "Confirmed";
    public static final String DOW = "DOW";     // driver on the way
    public static final String DAP = "DAP";     // driver at pickup
    public static final String POB = "POB";     // passenger on board
    public static final String Done = "Done";
    public static final String Cancelled = "Cancelled";
}
