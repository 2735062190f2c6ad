/*
 * List of route points within a booking's route information.
 */
package driver.insoftdev.androidpassenger.model.booking;

import java.util.ArrayList;

public class RouteInfo
{
    public ArrayList<RouteCheckpoint> points_list;
}
