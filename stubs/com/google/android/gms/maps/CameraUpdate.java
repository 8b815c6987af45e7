/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps): where the camera is to go; no
 * map is drawn, so nothing reads it.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
