package com.pelvilio.base.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.pelvilio.TestSupport;
import com.pelvilio.activity.LoginActivity;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.common.BlinkApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Push messages shown as notifications on the channel the login screen makes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPushManagerTest {

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	private static RemoteMessage message(String title, String body) {
		Bundle b = new Bundle();
		b.putString("from", "/topics/course11");
		b.putString("unit", "7");
		if (title != null) b.putString("gcm.notification.title", title);
		if (body != null) b.putString("gcm.notification.body", body);
		return new RemoteMessage(b);
	}

	@Test
	public void receivedMessagesArePostedOnTheLoginScreensChannel() {
		BlinkApp app = BlinkApp.getInstance();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
		assertEquals(101, asked.requestCode);
		assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = app.getString(StringRes.default_notification_channel_id);
		assertNotNull(nm.getNotificationChannel(channel));

		NotificationPushManager service = Robolectric.buildService(NotificationPushManager.class).create().get();
		service.onMessageReceived(message("Homework", "Unit 1 questions are due on Friday."));
		service.onMessageReceived(message("Unit 2", "Plants: the new unit is ready."));
		service.onMessageReceived(message(null, null));

		// a data-only message shows nothing; each shown one has its own id, from 100 up
		assertEquals(2, shadowOf(nm).size());
		Notification first = shadowOf(nm).getNotification(100);
		assertEquals(channel, first.getChannelId());
		assertEquals("Homework", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Unit 1 questions are due on Friday.", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Unit 1 questions are due on Friday.", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("Unit 2", shadowOf(nm).getNotification(101).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
