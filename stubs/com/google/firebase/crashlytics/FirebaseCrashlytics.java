/*
 * A replacement of Firebase Crashlytics (com.google.firebase:firebase-crashlytics) for this build.
 * The real library needs the maker's Firebase project values to start; this stand-in only keeps
 * what the app hands it (exceptions, log lines, custom keys, user id) in memory and writes it to
 * logcat. Nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    public volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        // Here any caller gets the one instance without Firebase being set up; the real
        // getInstance throws when no default FirebaseApp is initialized.
        return instance;
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "recordException", throwable);
    }

    public void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        keys.put(key, value);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
