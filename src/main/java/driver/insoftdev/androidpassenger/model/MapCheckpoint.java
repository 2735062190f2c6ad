package driver.insoftdev.androidpassenger.model;

import android.content.Context;
import android.graphics.Bitmap;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

/** Google-map marker model: type ("Pickup", "Dropoff", "Via", "Driver_Green", "Driver_Red"), index, coordinate. */
public class MapCheckpoint
{
    private static int lastIndex = 0;

    public String type;
    public int index;
    public GeoPoint coordinate;

    // Markers are keyed by type@index, so each new checkpoint gets its own index.
    public MapCheckpoint()
    {
        index = ++lastIndex;
    }

    public MapCheckpoint(RouteCheckpoint checkpoint)
    {
        type = checkpoint.type;
        index = checkpoint.index;
        coordinate = checkpoint.getGeoPoint();
    }

    public String getTitle()
    {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
        return type;
    }

    public Bitmap getIconBitmap(Context context)
    {
        // issue: Main screen: map, nearby drivers, live driver updates, driver details
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
