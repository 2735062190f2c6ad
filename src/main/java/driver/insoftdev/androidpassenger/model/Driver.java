/*
 * Driver record parsed by Gson, holding the active car, its driver-to-car record and a ratings
 * list that setRatings replaces by reference.
 */
package driver.insoftdev.androidpassenger.model;

import java.util.ArrayList;

public class Driver
{
    public String id_driver;
    public String first_name;
    public String last_name;
    public String picture;
    public String mobile;
    public String complete_picture_url;

    public Object activeCar;                // the car record as parsed by Gson
    public DriverToCar activeDriverToCar;
    public ArrayList<DriverRating> ratings;

    public void setRatings(ArrayList<DriverRating> ratings)
    {
        this.ratings = ratings;
    }
}
