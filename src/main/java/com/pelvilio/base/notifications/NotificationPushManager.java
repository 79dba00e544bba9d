package com.pelvilio.base.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.k;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.ThemeColors;
import com.pelvilio.base.log.DebugLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase Cloud Messaging listener for push notifications.
 * <p>
 * Handles Firebase Messaging Service events including message
 * delivery, token refresh, and notification display.
 * </p>
 * <p>
 * Also holds the app's {@link NotificationHelper} instance.
 * </p>
 */
public class NotificationPushManager extends FirebaseMessagingService {

    /**
     * Null until initProvider runs. Every static method below dereferences it, so calling them
     * earlier throws NullPointerException.
     */
    private static NotificationHelper provider;
    /**
     * Ids start at 100 and go up by one per notification, so a new notification never replaces an
     * earlier one. The counter is static and starts again at 100 in each new process.
     */
    private static int notificationId = 100;
    
    public static void setToken(String token) {
        provider.setToken(token);
    }

    public static String appendToken(String url) {
        return provider.appendToken(url);
    }
    
    public static void requestPermission(Activity activity) {
        // Permission results for this request arrive with request code 101.
        provider.requestPermission(activity, 101);
    }
    
    public static void createChannel(Activity activity) {
        provider.createChannel(activity);
    }

    public static NotificationHelper initProvider() {
        provider = new DefaultNotificationHelper();
        return provider;
    }

    //FIREBASE LISTENER
    private void showNotification(String title, String body) {

        DebugLog.debug("PUSH_NOTIFICATION Create and send notification: " + title + " - " + body);

        k.e notificationBuilder = buildNotification(title, body);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId++, notificationBuilder.b());
    }

    private k.e  buildNotification(String title, String body) {
        // This uses the same string resource that DefaultNotificationHelper reads for the channel
        // name.
        String default_notification_channel_id = getString(StringRes.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        k.c bigStyle = new k.c().h(body);

        // The PendingIntent uses FLAG_IMMUTABLE, which Android requires on API 31 and above.
        return  new  k.e(this, default_notification_channel_id).v(ThemeColors.notification_icon)
                .h(getResources().getColor(AppColors.notification_color))
                .k(title).j(body)
                    .w(defaultSoundUri).x(bigStyle).i(PendingIntent.getActivity(this,0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                    .t(0).f(true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.debug("PUSH_NOTIFICATION From: " + remoteMessage.i0());


        // Check if message contains a data payload.
        if (remoteMessage.b0().size() > 0) {
            DebugLog.debug("PUSH_NOTIFICATION Message data params: " + remoteMessage.b0());
        }

        // Nothing is shown when k0() or its a() is null. In that case the message is only logged
        // above.
        if (remoteMessage.k0() == null || remoteMessage.k0().a() == null) {
            return;
        }

        DebugLog.debug("PUSH_NOTIFICATION Message Notification Body: " + remoteMessage.k0().a());

        showNotification(remoteMessage.k0().c(), remoteMessage.k0().a());
    }

    @Override
    public void onNewToken(String token) {
        // The refreshed token is only logged here. It is not passed on to setToken.
        DebugLog.debug("PUSH_NOTIFICATION Refreshed token: " + token);
    }
}
