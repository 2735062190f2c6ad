// Stand-in for Google Maps' BitmapDescriptorFactory (Google Play services is not served): a marker icon; nothing is drawn, so the Bitmap is not kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
