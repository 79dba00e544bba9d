/*
 * Acts as the Firebase messaging service that turns incoming notification messages into system
 * notifications, and as a static front for the app's NotificationHelper. initProvider must run
 * before setToken, appendToken, requestPermission or createChannel, because these dereference the
 * static provider directly. A message that has a notification body is built on the default channel
 * and posted under a rising id. onNewToken only logs the new token and does not pass it to
 * setToken.
 */
package com.pelvilio.base.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.Drawables;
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

    private static NotificationHelper provider;
    /**
     * This static counter is shared across shown notifications. Each one takes the current value
     * and then increments it, so ids run 100, 101 and on within a process, and a new notification
     * never replaces an earlier one.
     */
    private static int notificationId = 100;
    
    public static void setToken(String token) {
        provider.setToken(token);
    }

    public static String appendToken(String url) {
        return provider.appendToken(url);
    }
    
    public static void requestPermission(Activity activity) {
        // The fixed request code 101 is what the activity's permission callback must match.
        provider.requestPermission(activity, 101);
    }
    
    public static void createChannel(Activity activity) {
        provider.createChannel(activity);
    }

    public static NotificationHelper initProvider() {
        // Calling this again replaces the earlier helper and drops any token it held.
        provider = new DefaultNotificationHelper();
        return provider;
    }

    //FIREBASE LISTENER
    private void showNotification(String title, String body) {

        DebugLog.debug("PUSH_NOTIFICATION Create and send notification: " + title + " - " + body);

        NotificationCompat.Builder notificationBuilder = buildNotification(title, body);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }

    private NotificationCompat.Builder  buildNotification(String title, String body) {
        // The channel id comes from the same string resource that DefaultNotificationHelper reads
        // when it creates the channel.
        String default_notification_channel_id = getString(StringRes.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(body);

        // Tapping the notification dismisses it through setAutoCancel. The content intent wraps an
        // empty Intent in an immutable PendingIntent.
        return  new  NotificationCompat.Builder(this, default_notification_channel_id).setSmallIcon(Drawables.notification_icon)
                .setColor(getResources().getColor(AppColors.notification_color))
                .setContentTitle(title).setContentText(body)
                    .setSound(defaultSoundUri).setStyle(bigStyle).setContentIntent(PendingIntent.getActivity(this,0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.debug("PUSH_NOTIFICATION From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            DebugLog.debug("PUSH_NOTIFICATION Message data params: " + remoteMessage.getData());
        }

        // Nothing is shown when getNotification() or its body is null. In that case the message is only logged
        // above.
        if (remoteMessage.getNotification() == null || remoteMessage.getNotification().getBody() == null) {
            return;
        }

        DebugLog.debug("PUSH_NOTIFICATION Message Notification Body: " + remoteMessage.getNotification().getBody());

        // The title may be null; only the body was checked above.
        showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
    }

    @Override
    public void onNewToken(String token) {
        // The refreshed token is only logged here; nothing stores it.
        DebugLog.debug("PUSH_NOTIFICATION Refreshed token: " + token);
    }
}
