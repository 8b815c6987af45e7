/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics, an analytics
 * service that is not rebuilt; the served 8.4.0 breaks beside Play services basement 16).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
