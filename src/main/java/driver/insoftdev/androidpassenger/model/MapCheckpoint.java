package driver.insoftdev.androidpassenger.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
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
        return LocalizationManager.getLocalizedStringCapitalized(RouteCheckpoint.RouteCheckpointTypePickup.equals(type) ? R.string.pickup
                : RouteCheckpoint.RouteCheckpointTypeDropoff.equals(type) ? R.string.dropoff : RouteCheckpoint.RouteCheckpointTypeVia.equals(type) ? R.string.via : R.string.driver);
    }

    // Placeholder icons: pickup green, dropoff red, via blue, free driver green, busy driver grey.
    public Bitmap getIconBitmap(Context context)
    {
        return BitmapFactory.decodeResource(context.getResources(), RouteCheckpoint.RouteCheckpointTypePickup.equals(type) ? R.drawable.pin_pickup
                : RouteCheckpoint.RouteCheckpointTypeDropoff.equals(type) ? R.drawable.pin_dropoff : RouteCheckpoint.RouteCheckpointTypeVia.equals(type) ? R.drawable.pin_via
                : "Driver_Green".equals(type) ? R.drawable.driver_free : R.drawable.driver_busy);
    }
}
