package com.pelvilio.base.notifications;

import android.app.Activity;

/**
 * Provider interface for notification services.
 */
public interface NotificationHelper {
    /**
     * Appends a notification token to a request URL.
     *
     * @param url the base URL
     * @return the URL with token parameter appended
     */
    String appendToken(String url);
    
    /**
     * Sets the notification token for this device.
     *
     * @param token the notification token
     */
    void setToken(String token);
    
    /**
     * Requests notification permission at runtime (Android 13+).
     *
     * @param activity the current Activity
     * @param notificationsRequestCode the request code for permission callback
     */
    void requestPermission(Activity activity, int notificationsRequestCode);
    
    /**
     * Creates the notification channel for Android 8.0+.
     *
     * @param activity the current Activity
     */
    void createChannel(Activity activity);
}
