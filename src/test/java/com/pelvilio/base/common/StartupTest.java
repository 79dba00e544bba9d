/*
 * Robolectric tests of app start-up. They check the application singleton's state once it has
 * initialized. They also check how the launcher activity chooses between two paths: when online it
 * hands over to the web login window, and when offline it shows a retryable error panel. The tests
 * find the launcher by resolving the manifest's MAIN/LAUNCHER intent rather than naming a class,
 * then build it through its whole start lifecycle. They then drain the started-activity queue
 * looking for the web window's intent.
 */
package com.pelvilio.base.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvilio.R;
import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.config.AppConfig.StartupError;
import com.pelvilio.base.helpers.UrlHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * JUnit runs this after every test, including one whose assertion failed, so a server a test
	 * started never stays up into the next test.
	 */
	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void startsWithoutSession() throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		// Connectivity is flipped both ways to show that isConnected follows
		// TestSupport.setOnline, and the test ends online.
		TestSupport.setOnline(false);
		assertFalse(app.isConnected());
		TestSupport.setOnline(true);
		assertTrue(app.isConnected());
		assertEquals(StartupError.NO_ERROR, app.appError);
		assertNull(app.userData);
		// Each working folder must exist as a directory after start-up; the path is the failure
		// message, so a missing folder is named in the report.
		for (String folder : new String[] {app.dataFolder, app.downloadFolder, app.unzipFolder, app.tmpFilesFolder, app.tmpFolder}) {
			assertTrue(folder, new File(folder).isDirectory());
		}
		// A .nomedia file in the base folder tells Android media scanning to skip that tree.
		assertTrue(new File(app.baseFolder, ".nomedia").isFile());
		// BBridge.onInitialize copied the bundled font; RestrictionsLoader (the last step) stored the manifest's lists.
		assertEquals(app.getResources().openRawResource(R.raw.roboto_regular).available(), new File(app.internalFolder, "font.ttf").length());
		assertTrue(app.getSharedPreferences("UrlBlockerPreference", 0).contains("url_blocker_json"));
		// Robolectric's screen (320x470 px at 160 dpi, 3.6 in) is a phone's.
		assertEquals("mobile", FirebaseCrashlytics.getInstance().keys.get("blink.type.device"));
		// The same phone classification also reaches the session parameters appended to the login
		// URL.
		assertTrue(UrlHelper.addSessionParams(UrlHelper.login2Url()).contains("&deviceType=phone"));
		// openConnection does not connect, so the port check reads only the URL; getResponseCode
		// sends the request and shows that unknown paths get a 404 rather than a connection error.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getLocalServerUrl() + "/missing.htm").openConnection();
		assertEquals(53456, c.getURL().getPort());
		assertEquals(404, c.getResponseCode());
	}

	@Test
	public void launcherOpensWebLoginWhenOnline() throws Exception {
		TestSupport.platform();
		TestSupport.setOnline(true);
		// setup drives create, start and resume, so an online launcher has already started the web
		// window and finished itself before launch returns.
		Activity login = launch();
		assertTrue(login.isFinishing());
		assertWebLogin();
	}

	@Test
	public void launcherOfflineShowsErrorPanelAndRetries() throws Exception {
		TestSupport.platform();
		TestSupport.setOnline(false);
		Activity login = launch();
		// The main looper is paused under Robolectric; advancing its clock by 300 ms runs any work
		// the launcher posted with a delay up to that long before the panel is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(IdRes.errorLayout).getVisibility());
		assertEquals(View.GONE, login.findViewById(IdRes.mainText).getVisibility());
		assertEquals(login.getString(StringRes.noConnection), ((TextView) login.findViewById(IdRes.errorText)).getText().toString());
		Button retry = login.findViewById(IdRes.actionButton);
		assertEquals(login.getString(StringRes.retry), retry.getText().toString());
		// Offline, no web window has been queued; this call also drains whatever else was started,
		// such as the permission request.
		assertNull(startedWindow());

		TestSupport.setOnline(true);
		// Retry re-checks connectivity right away: straight after the click the launcher is
		// finishing and the web window is already queued.
		retry.performClick();
		assertTrue(login.isFinishing());
		assertWebLogin();
	}

	/** The manifest's launcher activity, created as Android does from the MAIN/LAUNCHER intent. */
	private static Activity launch() throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		// setPackage restricts resolution to this app's own activities, so another installed
		// launcher cannot be picked.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, launcher.activityInfo.name);
		// asSubclass turns the resolved class name into a typed activity class; a name that is not
		// an Activity would throw ClassCastException.
		return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
	}

	/** The web window started since the last call (the notification permission request is passed over). */
	private static Intent startedWindow() {
		// getNextStartedActivity removes each intent it returns, so the loop consumes the queue up
		// to and including the first web window, and a later call only sees starts made after it.
		for (Intent i; (i = shadowOf(BlinkApp.getInstance()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(Webview2Activity.class.getName())) return i;
		}
		return null;
	}

	private static void assertWebLogin() {
		Intent web = startedWindow();
		assertNotNull(web);
		// The window must load the login URL and carry register=true; the default of false makes a
		// missing extra fail.
		assertEquals(UrlHelper.login2Url(), web.getStringExtra("url"));
		assertTrue(web.getBooleanExtra("register", false));
	}
}
