package com.cyvetix.utility;

import android.util.Log;

/**
 * The app's log calls, written through android.util.Log. A null message is logged as "null"
 * instead of failing, since responses and getters passed in here can be null.
 */
public class Logger {

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
