/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps): one marker on a GoogleMap. No
 * map is drawn, so its title and info window show nowhere.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
    }
}
