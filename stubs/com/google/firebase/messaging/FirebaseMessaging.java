/*
 * A replacement of Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging)
 * for this build. Registering with FCM needs the maker's Firebase project values, which this build
 * does not have, so no token exists: getToken's task fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        // Needs no FirebaseApp here, unlike the real getInstance, which throws without one.
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("Firebase Cloud Messaging is not configured in this build"));
    }
}
