package driver.insoftdev.androidpassenger.model;

/** Monitoring-list record; online, available and status are "0"/"1" text. */
public class DriverToCar
{
    public String id_driver_to_car;
    public String id_driver;
    public String id_car;
    public String lat;
    public String lng;
    public String online;
    public String available;
    public String status;
}
