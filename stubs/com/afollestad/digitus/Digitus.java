/*
 * Stand-in for com.afollestad.digitus.Digitus (Digitus fingerprint library, not served): listens to
 * the device's fingerprint sensor (android.hardware.fingerprint.FingerprintManager) for
 * FingerprintDialog, one listening at a time.
 */
package com.afollestad.digitus;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class Digitus {

    private static Digitus sInstance;

    private CancellationSignal mCancellationSignal;

    private Digitus() {
    }

    public static synchronized Digitus get() {
        if (sInstance == null) {
            sInstance = new Digitus();
        }
        return sInstance;
    }

    /**
     * Stops listening and drops the instance.
     */
    public static synchronized void deinit() {
        if (sInstance != null) {
            sInstance.stopListening();
            sInstance = null;
        }
    }

    /**
     * The fingerprint permission is a normal one, granted at install, so no request of it waits
     * for this answer.
     */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The sensor, when the device has one with at least one enrolled finger; null otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static FingerprintManager getFingerprintManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints() ? manager : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    void startListening(FingerprintManager manager, FingerprintManager.AuthenticationCallback callback) {
        stopListening();
        mCancellationSignal = new CancellationSignal();
        manager.authenticate(null, mCancellationSignal, 0, callback, null);
    }

    void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
