package com.cyvetix;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder under Robolectric, which has none: it knows a few cities and a point at sea
 * (no country), and answers the nearest one for a point and the city that a name starts with. Set in robolectric.properties.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final Object[][] CITIES = {
            {"Madrid", "Spain", "ES", 40.4168, -3.7038},
            {"London", "United Kingdom", "GB", 51.5072, -0.1276},
            {"Paris", "France", "FR", 48.8566, 2.3522},
            {"Atlantic Ocean", null, null, 30.0, -40.0}};

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    private static List<Address> address(Object[] city) {
        Address a = new Address(Locale.ENGLISH);
        a.setFeatureName((String) city[0]);
        a.setLocality((String) city[0]);
        a.setCountryName((String) city[1]);
        a.setCountryCode((String) city[2]);
        a.setLatitude((Double) city[3]);
        a.setLongitude((Double) city[4]);
        List<Address> list = new ArrayList<>();
        list.add(a);
        return list;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        Object[] best = CITIES[0];
        for (Object[] c : CITIES) {
            if (Math.hypot(lat - (Double) c[3], lng - (Double) c[4])
                    < Math.hypot(lat - (Double) best[3], lng - (Double) best[4]))
                best = c;
        }
        return address(best);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        for (Object[] c : CITIES) {
            if (name.startsWith((String) c[0]))
                return address(c);
        }
        return new ArrayList<>();
    }
}
