// Stand-in for Google Maps' Polyline (Google Play services is not served): a line on a GoogleMap stand-in; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        this.mapPolylines = mapPolylines;
        this.points = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
