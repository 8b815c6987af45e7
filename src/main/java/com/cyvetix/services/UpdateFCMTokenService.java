/*
 * Reports the stored FCM token and the device's ANDROID_ID to BASE_URL + "/update_device_token",
 * authenticated with the stored "auth_token" header. Each start initialises Utils' shared
 * preferences, creates a Handler and posts the request runnable 50 ms later. The runnable queues
 * one Volley POST. Its success and error listeners both drop pending runs and stop the service, so
 * no result is retried beyond Volley's policy.
 */
package com.cyvetix.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.cyvetix.constants.Constants;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.HashMap;
import java.util.Map;

public class UpdateFCMTokenService extends Service {

    private final String TAG = UpdateFCMTokenService.class.getName();
    private Handler handler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before the runnable fires, because the header and body both read values from
        // these preferences.
        Utils.getInstance().initSharedPrefs(this);
        // Each start replaces the handler, so removeCallbacks later reaches only runs posted on
        // the latest one.
        handler = new Handler();
        handler.postDelayed(runnable, 50);
        return super.onStartCommand(intent, flags, startId);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/update_device_token"
                    , getRequestBody(), getHeader(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.e(TAG, response);
                    // Removes any run still queued, for example from a repeated start, before
                    // stopping.
                    handler.removeCallbacks(runnable);
                    stopSelf();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e(TAG, "*** Error in updating FCM ==> " + error.toString());
                    handler.removeCallbacks(runnable);
                    stopSelf();
                }
            });
            // A 10 second timeout with retry() rethrowing means a single attempt, after which the
            // error listener runs.
            stringRequestServices.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 10 * 1000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 1;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });
            Utils.getInstance().getRequestQueue(UpdateFCMTokenService.this).add(stringRequestServices);
        }
    };

    /**
     * The "auth_token" value read through Utils goes in a header named "token".
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));

        return header;
    }

    /**
     * Body fields: the stored "firebase_token" value and Settings.Secure.ANDROID_ID, read from the
     * content resolver at request time.
     */
    private Map<String, String> getRequestBody() {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("device_token", Utils.getInstance().getString("firebase_token"));
        requestBody.put("device_id", Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        return requestBody;
    }
}
