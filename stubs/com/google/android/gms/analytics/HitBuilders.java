/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            // Gives an empty map in this stub, while Google Analytics' builder puts the
            // screen-view hit type into the map it builds.
            return new HashMap<>();
        }
    }
}
