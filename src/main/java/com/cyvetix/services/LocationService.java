package com.cyvetix.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the device's location while the app runs (started by SplashActivity): with a location
 * permission it takes the last known fix at once, then GPS and network updates, and keeps each in
 * AppData.mLatlng. For a signed-in user whose location comes from the device ("is_location_from_gps")
 * each new fix is reported to the backend as lat and long at /current_location. Without a
 * permission there is nothing to follow and the service stops.
 */
public class LocationService extends Service implements LocationListener {

    private static final String TAG = LocationService.class.getSimpleName();
    /**
     * Updates come at most once a minute, and only after the device moved 100 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private LocationManager mLocationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!mLocationManager.getAllProviders().contains(provider)
                        || (LocationManager.GPS_PROVIDER.equals(provider)
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    continue;
                }
                if (last == null) {
                    last = mLocationManager.getLastKnownLocation(provider);
                }
                mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
            if (last != null) {
                onLocationChanged(last);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        ((AppData) getApplication()).mLatlng = latLng;
        if (Utils.getInstance().containtsKey("auth_token") && Utils.getInstance().getBool("is_location_from_gps")) {
            reportLocation(latLng);
        }
    }

    /**
     * Sends the fix without "is_current_location", which would switch the user's location setting.
     */
    private void reportLocation(LatLng latLng) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(latLng.latitude));
        params.put("long", String.valueOf(latLng.longitude));
        StringRequestServices request = new StringRequestServices(Request.Method.POST,
                Constants.BASE_URL + "/current_location", params, Utils.getInstance().getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.i(TAG, "Location reported: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "Location not reported: " + error);
            }
        });
        Utils.getInstance().getRequestQueue(this).add(request);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
