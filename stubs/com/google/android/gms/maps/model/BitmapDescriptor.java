/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps): a marker's image, which
 * no map draws here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
