/*
 * Passes a map of strings together with a LatLng from any caller to a single registered listener,
 * through a lazily created shared instance.
 */
package com.cyvetix.utility;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class RegProfileCountry {

    public PassCountryData passCountryData;

    public static RegProfileCountry regProfileCountry;

    public static RegProfileCountry getInstance() {
        if (regProfileCountry == null) {
            regProfileCountry = new RegProfileCountry();
        }
        return regProfileCountry;
    }

    public void setPassCountryData(HashMap<String, String> map, LatLng latLng) {

        //receive data here

        if (passCountryData != null) {
            // Data sent while no listener is set is discarded.
            passCountryData.getCountryData(map, latLng);
        }
    }

    /**
     * A later registration replaces the earlier one, so only one listener receives data.
     */
    public void setOnDataAvailableListener(PassCountryData passCountryData) {
        this.passCountryData = passCountryData;
    }


    public interface PassCountryData {
        void getCountryData(HashMap<String, String> map, LatLng latLng);
    }
}
