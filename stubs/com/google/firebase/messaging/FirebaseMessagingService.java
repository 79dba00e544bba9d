/*
 * A replacement of Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging)
 * for this build: a plain Service whose hooks receive the messages and tokens handed to them. A
 * com.google.firebase.MESSAGING_EVENT intent started on the service reaches onMessageReceived as a
 * RemoteMessage built from the intent's extras; the service then stops itself. Nothing connects to
 * FCM.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Nothing in this stub ever calls onNewToken; the real service calls it whenever FCM issues a
     * new token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
