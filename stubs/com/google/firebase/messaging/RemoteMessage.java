/*
 * A replacement of Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging)
 * for this build: holds the sender, the data pairs and the notification title/body of a push
 * message, read from the Bundle it is built with ("from", "gcm.notification.title",
 * "gcm.notification.body"; every other string is a data pair).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keys such as collapse_key, message_type or google.-prefixed ones stay in the data
            // here; the real getData leaves out from, message_type, collapse_key and keys starting
            // with google. or gcm.
            if (!"from".equals(key) && !key.startsWith(NOTIFICATION_PREFIX) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        String title = bundle.getString(NOTIFICATION_PREFIX + "title");
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
