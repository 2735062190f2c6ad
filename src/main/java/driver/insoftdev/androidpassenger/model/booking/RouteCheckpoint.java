/*
 * Route point parsed from JSON with text coordinates. getGeoPoint turns them into numbers for
 * MapCheckpoint, and getEventDataType maps the type to an event code.
 */
package driver.insoftdev.androidpassenger.model.booking;

import android.location.Location;

import driver.insoftdev.androidpassenger.model.GeoPoint;

/** Route point (pickup, via or dropoff) with text coordinates; index numbers the vias. */
public class RouteCheckpoint
{
    /**
     * These type strings are compared with equals here and in MapCheckpoint; any other type falls
     * to the default branch.
     */
    public static final String RouteCheckpointTypePickup = "Pickup";
    public static final String RouteCheckpointTypeVia = "Via";
    public static final String RouteCheckpointTypeDropoff = "Dropoff";

    public String lat;
    public String lng;
    public String address;
    public String type;
    public int index;
    /**
     * These fields are transient, so Gson leaves coords and the popup message out of JSON in both
     * directions.
     */
    public transient Location coords;
    public transient String annotationPopupMessage;

    // dataType of the booking-data events: 0 pickup, 1 via, 2 dropoff (-1 otherwise)
    public int getEventDataType()
    {
        if (RouteCheckpointTypePickup.equals(type))
            return 0;
        if (RouteCheckpointTypeVia.equals(type))
            return 1;
        if (RouteCheckpointTypeDropoff.equals(type))
            return 2;
        return -1;
    }

    public GeoPoint getGeoPoint()
    {
        return new GeoPoint(parse(lat), parse(lng));
    }

    /**
     * Null or unreadable text gives 0.0, so "abc" maps to coordinate 0.0 instead of throwing.
     */
    private static double parse(String coordinate)
    {
        try {
            return Double.parseDouble(coordinate);
        } catch (Exception e) {
            return 0.0;
        }
    }
}
