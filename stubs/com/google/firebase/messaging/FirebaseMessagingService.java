/*
 * A replacement of Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging)
 * for this build: a plain Service whose hooks receive the messages and tokens handed to them.
 * Nothing connects to FCM.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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
