/*
 * Checks that push messages delivered to the app's messaging service become notifications on the
 * channel the login activity creates. A message with neither title nor body produces nothing, and
 * each shown message gets its own id. Messages arrive as intents started on the service that the
 * manifest resolves for the messaging action. The login activity is built first so that its
 * channel exists and its notification permission request can be inspected.
 */
package com.pelvilio.base.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvilio.TestSupport;
import com.pelvilio.activity.LoginActivity;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.common.BlinkApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Push messages shown as notifications on the channel the login screen makes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPushManagerTest {

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	/** Delivers a message as the messaging SDK does: an intent started on the manifest's service. */
	private static void deliver(String title, String body) {
		// setPackage limits resolution to this app, so the assertion below proves the manifest
		// routes the messaging action to NotificationPushManager.
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.pelvilio");
		i.putExtra("from", "/topics/course11");
		i.putExtra("unit", "7");
		// A null title or body leaves its gcm.notification key out entirely; with both null the
		// intent carries only from and unit.
		if (title != null) i.putExtra("gcm.notification.title", title);
		if (body != null) i.putExtra("gcm.notification.body", body);
		assertEquals(NotificationPushManager.class.getName(),
				BlinkApp.getInstance().getPackageManager().resolveService(i, 0).serviceInfo.name);
		// startCommand with flags 0 and start id 1 runs the service's handling, after which it
		// must have stopped itself.
		ServiceController<NotificationPushManager> c = Robolectric.buildService(NotificationPushManager.class, i).create().startCommand(0, 1);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
	}

	@Test
	public void receivedMessagesArePostedOnTheLoginScreensChannel() {
		BlinkApp app = BlinkApp.getInstance();
		// Building the login activity is what creates the channel, which getNotificationChannel is
		// then expected to return.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
		assertEquals(101, asked.requestCode);
		assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = app.getString(StringRes.default_notification_channel_id);
		assertNotNull(nm.getNotificationChannel(channel));

		deliver("Homework", "Unit 1 questions are due on Friday.");
		deliver("Unit 2", "Plants: the new unit is ready.");
		deliver(null, null);

		// a data-only message shows nothing; each shown one has its own id, from 100 up
		assertEquals(2, shadowOf(nm).size());
		Notification first = shadowOf(nm).getNotification(100);
		assertEquals(channel, first.getChannelId());
		assertEquals("Homework", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Unit 1 questions are due on Friday.", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The body is also set as big text, so the expanded notification shows it in full.
		assertEquals("Unit 1 questions are due on Friday.", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The second shown message takes the next id; the data-only third one added no
		// notification, which the size of 2 already shows.
		assertEquals("Unit 2", shadowOf(nm).getNotification(101).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
