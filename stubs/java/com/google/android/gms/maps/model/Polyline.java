// Stand-in for Google Maps' Polyline (Google Play services is not served): a line on a GoogleMap stand-in; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean visible;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        this.mapPolylines = mapPolylines;
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.visible = options.visible;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
