/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, a push
 * service that is not rebuilt; the served one needs AndroidX). A started service to which a push is
 * handed as a RemoteMessage, by calling onMessageReceived. Each time the service is created it hands
 * this app installation's push token to onNewToken, as the real service does when a token is issued;
 * the token is made once and kept in this stand-in's own preferences.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE);
        if (!prefs.contains("token")) {
            prefs.edit().putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        onNewToken(prefs.getString("token", null));
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
