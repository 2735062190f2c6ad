package driver.insoftdev.androidpassenger.model;

/** A review; ratings are doubled star values as text (4.5 stars = "9.0"). */
public class DriverRating
{
    public String id_booking;
    public String id_client;
    public String id_driver;
    public String feed_back;
    public String driver_rating;
    public String service_rating;
}
