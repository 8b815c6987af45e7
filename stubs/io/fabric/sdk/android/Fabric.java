/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric, which starts Crashlytics; a crash reporting
 * service that is not rebuilt).
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
