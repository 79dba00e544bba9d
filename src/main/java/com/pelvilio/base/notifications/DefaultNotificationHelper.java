/*
 * Holds the push token and appends it to request URLs. It creates the default notification channel
 * on API 26 and later, and asks for POST_NOTIFICATIONS on API 33 and later.
 * NotificationPushManager.initProvider creates the instance, and the manager's static methods
 * forward to it.
 */
package com.pelvilio.base.notifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.classes.NotificationChannels;
import com.pelvilio.base.log.DebugLog;

/**
 * Default implementation of {@link NotificationHelper}.
 * <p>
 * Manages push notification token and channel configuration.
 * </p>
 */
class DefaultNotificationHelper implements NotificationHelper {
    /**
     * The token starts empty, so appendToken returns URLs unchanged until setToken supplies a
     * value. setToken must not be given null, because appendToken calls isEmpty on the token.
     */
    String token = "";
    private final int channelNameId = StringRes.default_notification_channel_id;
    /**
     * The description reuses the name's string resource, so the channel shows the same text for
     * both.
     */
    private final int channelDescriptionId = channelNameId;

    @Override
    public void createChannel(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = activity.getResources().getString(channelNameId);
            String channelDescription = activity.getResources().getString(channelDescriptionId);
            int important = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = NotificationChannels.createChannel(channelName.toString(), channelDescription, important);
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            DebugLog.debug("PUSH_NOTIFICATION Channel created: " + channelDescription);
        }
    }

    @Override
    public String appendToken(String url) {
        // The token is joined with "&ntoken=", so the URL must already carry a query string. For
        // example, "a?x=1" with token "t" becomes "a?x=1&ntoken=t".
        return !token.isEmpty() ? url + "&ntoken=" + token : url;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void requestPermission(Activity activity, int notificationsRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dialog appears only while the permission is denied. The result reaches the
            // activity's onRequestPermissionsResult with the given request code.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED) {
                //ask for permission
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, notificationsRequestCode);
            }
        }
    }
}
