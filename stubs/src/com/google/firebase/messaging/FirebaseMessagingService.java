package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for FirebaseMessagingService (com.google.firebase:firebase-messaging), which no registry
 * serves: the service the push messages and new tokens arrive at. With no messaging service on this
 * machine nothing arrives; a test or the app may call the callbacks itself.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
