/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps): one marker on a GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private final boolean mDraggable;
    private LatLng mPosition;
    private String mTitle;
    private boolean mInfoWindowShown;

    /**
     * Made by GoogleMap.addMarker; mapMarkers is the map's list, which remove() leaves.
     */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mDraggable = options.mDraggable;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
