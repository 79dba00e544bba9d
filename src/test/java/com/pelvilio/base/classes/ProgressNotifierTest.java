/*
 * Checks that ProgressNotifier maps progress within its current range onto an overall percentage
 * in notification 7, caps that at 99 until cancelled and removes the notification on cancel.
 */
package com.pelvilio.base.classes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvilio.TestSupport;
import com.pelvilio.base.common.BlinkApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressNotifierTest {

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void showsThePercentOfItsRangeBelow100UntilCancelled() throws Exception {
		NotificationManager nm = (NotificationManager) BlinkApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The 7 is the notification id that text() reads back.
		ProgressNotifier progress = new ProgressNotifier(7, true);
		progress.start("Downloading", "%d% done", 0);
		assertEquals("0% done", text(nm));

		// The second half of the whole: half of it done is 75%
		progress.setRange(50, 100);
		Thread.sleep(300);
		progress.setProgress(50);
		assertEquals("75% done", text(nm));
		Thread.sleep(300);
		progress.setProgress(100);
		// 100 is the top of the range 50–100, which maps to 100% overall, but the display stays at
		// 99 until the notifier is cancelled.
		assertEquals("99% done", text(nm));
		assertEquals(99, progress.getPercent());

		progress.cancel();
		// Cancelling removes the notification entirely.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	private static String text(NotificationManager nm) {
		Notification n = shadowOf(nm).getNotification(7);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
