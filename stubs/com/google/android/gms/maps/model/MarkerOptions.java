/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps): how a marker is to be made.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        return this;
    }
}
