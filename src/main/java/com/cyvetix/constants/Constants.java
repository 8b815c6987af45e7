package com.cyvetix.constants;

import android.Manifest;

/**
 * Values shared across the app: the backend address, the fingerprint permission that the splash
 * screen asks for, and the notification columns of the local message-count table.
 */
public class Constants {

    /**
     * Root address of the backend; AppData.onCreate copies it from R.string.BASE_URL, and every
     * endpoint is this value plus its path, such as "/signup".
     */
    public static String BASE_URL;

    /**
     * Requested by SplashActivity with request code 1 before it records whether fingerprint unlock
     * is available.
     */
    public static final String[] FINGER_PRINT_PERMISSION = {Manifest.permission.USE_FINGERPRINT};

    /**
     * Columns of DBHelper's table_message_count holding 1 while a chat (or date) of that row has a
     * notification the user has not opened yet, 0 once cleared.
     */
    public static final String NOTIFICATION_CHAT = "notification_chat";
    public static final String NOTIFICATION_DATE = "notification_date";
}
