// Stand-in for Google Maps' BitmapDescriptor (Google Play services is not served): a marker icon; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
