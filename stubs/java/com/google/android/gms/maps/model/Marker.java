// Stand-in for Google Maps' Marker (Google Play services is not served): a pin on a GoogleMap stand-in; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final String id;
    private final String title;
    private LatLng position;
    private boolean draggable;

    /** Made by GoogleMap.addMarker. */
    public Marker(List<Marker> mapMarkers, String id, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.draggable = options.draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /** A drag moves the pin here before the map calls onMarkerDragEnd. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
