/*
 * Core booking row with every value as text; Booking_Obj reads dropoff_lat and dropoff_lng to
 * detect a missing dropoff and parses pickup_time.
 */
package driver.insoftdev.androidpassenger.model.booking;

public class Booking
{
    public String id_booking;
    public String id_client;
    public String id_driver;
    public String id_car_type;
    public String id_voucher;
    public String status;
    public String payment_method;
    public String pickup_address;
    public String pickup_time;      // "yyyy-MM-dd HH:mm:ss"
    public String pickup_lat;
    public String pickup_lng;
    public String dropoff_address;
    public String dropoff_lat;
    public String dropoff_lng;
}
