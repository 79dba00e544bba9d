/*
 * Tests the login flows by building activities the way Android starts them and following the
 * intents the app starts. Each test drops the sync singletons, points the app at the platform
 * replacement, goes online and registers free storage; after it the local server is stopped.
 * awaitStarted drains the started intents until one of a given class appears. assertMainScreen
 * builds that main screen and checks the stored session and tabs. assertError waits for the error
 * panel and checks that no main screen was started. Later cases in one test depend on the stored
 * session being cleared in between.
 */
package com.pelvilio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.CloseActivity;
import com.pelvilio.base.analytics.AnalyticsTracker;
import com.pelvilio.base.activity.Webview1Activity;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.structs.UserSession;
import com.pelvilio.base.webview.WebViewTabs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;

/** Login through the app's own screens: the web login page, the /btk/ deep link, terms of use, errors, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private BlinkApp app;
	private PlatformServer platform;

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
		// Runs before platform(), so the new singletons belong to this test's app.
		TestSupport.freshSyncServices();
		platform = TestSupport.platform();
		TestSupport.setOnline(true);
		// Gives the base folder free blocks, so storage checks pass.
		ShadowStatFs.registerStats(app.baseFolder, 100000, 100000, 100000);
	}

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void webLoginEndsOnMainScreen() throws Exception {
		// Without a deep link or a stored session, LoginActivity starts the web login window.
		Robolectric.buildActivity(LoginActivity.class).setup();
		Intent web = awaitStarted(Webview2Activity.class);
		assertTrue(web.getBooleanExtra("register", false));
		Webview2Activity window = TestSupport.openWindow(web);

		// The page: the form posted with the right user sends the app to its /rest/login.
		String loginPage = web.getStringExtra("url");
		// The form is posted here in place of the page's own script, then the URL the script would
		// go to is handed to the window.
		String page = post(platform.baseUrl() + "/login2.php", "offlinePort=" + Uri.parse(loginPage).getQueryParameter("offlinePort")
				+ "&email=ana%40example.com&contrasena=ana-pass-1");
		Matcher target = Pattern.compile("location.href = \"([^\"]+)\"").matcher(page);
		assertTrue(target.find());
		// The client turns the /rest/login URL into a LoginActivity intent that carries the user
		// token.
		TestSupport.navigate(window, target.group(1));

		Intent login = awaitStarted(LoginActivity.class);
		// "tk101ana" is the replacement's token for user 101.
		assertEquals("tk101ana", login.getStringExtra("userToken"));
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		assertMainScreen(101);
		// The first content update installed the LMS pages the home tab shows from the local server.
		String home = shadowOf(WebViewTabs.getInstance().getCurrentWebView()).getLastLoadedUrl();
		assertEquals(app.getLocalServerUrl() + "/LMS/home_.htm", home);
		// A 200 answer shows that the update put home_.htm where the local server serves it.
		assertEquals(200, ((HttpURLConnection) new URL(home).openConnection()).getResponseCode());
	}

	@Test
	public void deepLinkLoginEndsOnMainScreen() throws Exception {
		Robolectric.buildActivity(LoginActivity.class, deepLink("tk101ana", 101)).setup();
		assertMainScreen(101);
		// The platform records each request's query; the deep-link token must open one of the
		// login queries.
		assertTrue(platform.received("/LMS/login.php").stream().anyMatch(q -> q.startsWith("token=tk101ana&")));
	}

	@Test
	public void deepLinkWithoutUserIdShowsAnErrorInsteadOfClosing() throws Exception {
		// The link has a token but no "/<userId>" segment.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(platform.baseUrl() + "/btk/tk101ana"));
		assertError(Robolectric.buildActivity(LoginActivity.class, link).setup().get(), a -> a.getString(StringRes.invalidUser));
	}

	@Test
	public void storedSessionLogsInAgainAndHandsOnQrLink() throws Exception {
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		// With the scope already set, no new content update runs; this is checked by comparing the
		// downloaderPlus.php count before and after.
		app.userData.scope = AppConfig.CourseScope.COURSES; // as after the first content update
		DbManager.saveSession();
		int updates = platform.received("/LMS/downloaderPlus.php").size();
		String qr = platform.baseUrl() + "/qr/LMS/cursos.php?_qr=1";
		Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(qr))).setup();
		// The QR link reaches the main screen as its deepLinkPath extra.
		assertEquals(qr, assertMainScreen(101).getStringExtra("deepLinkPath"));
		assertEquals(updates, platform.received("/LMS/downloaderPlus.php").size());
		// The stored session logs in again with its session token, not with the password.
		assertTrue(platform.received("/LMS/login.php").stream().anyMatch(q -> q.contains("IDSESSIONDIRECT=tk101ana")));
	}

	@Test
	public void signInTellsTheAnalyticsListeners() throws Exception {
		List<String> heard = new ArrayList<>();
		AnalyticsTracker.setListeners(List.of(new AnalyticsTracker.Listener() {
			@Override public void setSessionId(String sessionId) { heard.add("session " + sessionId); }
			@Override public void onEvent(String eventName) { heard.add("event " + eventName); }
		}), "101");
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		// The listener hears the session id first and then the event, both "101".
		assertEquals(List.of("session 101", "event 101"), heard);
	}

	@Test
	public void savedSessionIsInItsFileWithThePreviousAsOld() throws Exception {
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		// The second save moves the first file to user.db.old; no user.db.tmp is left afterwards.
		DbManager.saveSession();
		assertTrue(new File(app.internalFolder + "user.db").isFile());
		assertTrue(new File(app.internalFolder + "user.db.old").isFile());
		assertFalse(new File(app.internalFolder + "user.db.tmp").exists());
	}

	@Test
	public void termsOfUseAcceptedLeadOn() throws Exception {
		// User 102 has not accepted the terms, so the terms panel appears in place of the main
		// screen.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, deepLink("tk102ben", 102)).setup().get();
		View terms = a.findViewById(IdRes.termsLayout);
		// The terms panel appears only after the login answer arrives, so the test waits for it.
		TestSupport.await(() -> terms.getVisibility() == View.VISIBLE);
		assertEquals("Terms of use", ((TextView) a.findViewById(IdRes.termsTitle)).getText().toString());
		assertTrue(((TextView) a.findViewById(IdRes.termsText)).getText().toString().startsWith("You use the platform"));
		a.findViewById(IdRes.acceptTermsButton).performClick();
		assertMainScreen(102);
		// Accepting is recorded on the platform's user.
		assertTrue(platform.user("ben@example.com").get("agreedTOS").getAsBoolean());
	}

	@Test
	public void errorsShowTheirMessageAndNoMainScreen() throws Exception {
		TestSupport.setOnline(false);
		assertError(Robolectric.buildActivity(LoginActivity.class).setup().get(), a -> a.getString(StringRes.noConnection));
		TestSupport.setOnline(true);

		// A token the platform refuses (403)
		assertError(Robolectric.buildActivity(LoginActivity.class, deepLink("tk-wrong", 101)).setup().get(), a -> a.getString(StringRes.loginError));
		// Stored and in-memory sessions are cleared so that the next case starts logged out.
		DbManager.clearAll();
		app.userData = null;

		// A blocked user: the platform's message, and the session is kept blocked
		assertError(Robolectric.buildActivity(LoginActivity.class, deepLink("tk103carla", 103)).setup().get(),
				a -> "This account is blocked. Please contact your school.");
		// The blocked user's session is stored marked as logged out.
		assertTrue(DbManager.getSession().isLoggedOut());
		DbManager.clearAll();
		app.userData = null;

		// Another user than the one stored
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		assertError(Robolectric.buildActivity(LoginActivity.class, deepLink("tk102ben", 102)).setup().get(), a -> a.getString(StringRes.invalidUser));
		// The stored session still belongs to user 101 after the link for 102 is refused.
		assertEquals(101, DbManager.getSession().userId);
	}

	@Test
	public void backLogsOutToCloseActivityWithServerStopped() throws Exception {
		// Offline, the activity stays on its error instead of going on.
		TestSupport.setOnline(false);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		Intent close = awaitStarted(CloseActivity.class);
		assertTrue(a.isFinishing());
		// An IOException from the local server URL shows that the server has stopped.
		assertThrows(IOException.class, () -> new URL(app.getLocalServerUrl() + "/missing.htm").openStream());
		assertTrue(Robolectric.buildActivity(CloseActivity.class, close).setup().get().isFinishing());
		// CloseActivity finishes at once and kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** The error panel (after its delay) shows this message, and no main screen was started. */
	private void assertError(LoginActivity a, Function<LoginActivity, String> message) {
		View panel = a.findViewById(IdRes.errorLayout);
		TestSupport.await(() -> {
			// Each round advances the main looper by 100 ms, so the panel's delayed show can
			// happen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return panel.getVisibility() == View.VISIBLE;
		});
		assertEquals(message.apply(a), ((TextView) a.findViewById(IdRes.errorText)).getText().toString());
		// Drains every started intent; an intent without a component compares as null, so it
		// cannot match the main screen.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertNotEquals(Webview1Activity.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
		}
	}

	private Intent deepLink(String token, int userId) {
		// Example: token "tk101ana" and id 101 give "<base>/btk/tk101ana/101".
		return new Intent(Intent.ACTION_VIEW, Uri.parse(platform.baseUrl() + "/btk/" + token + "/" + userId));
	}

	private Intent assertMainScreen(int userId) {
		Intent main = awaitStarted(Webview1Activity.class);
		Webview1Activity screen = Robolectric.buildActivity(Webview1Activity.class, main).setup().get();
		UserSession stored = DbManager.getSession();
		assertEquals(userId, stored.userId);
		ViewGroup container = screen.findViewById(IdRes.webViewContainer);
		// One WebView per stored tab; the replacement's data gives two, and "home" is current.
		assertEquals(stored.tabs.size(), container.getChildCount());
		assertEquals(2, container.getChildCount());
		assertEquals("home", WebViewTabs.getInstance().getCurrentTab().id);
		return main;
	}

	/** The next activity the app starts of this class (others, as the permission request, are passed over). */
	private Intent awaitStarted(Class<?> activity) {
		// An array holds the result because the lambda cannot assign a local variable; the last
		// matching intent in the queue wins.
		Intent[] found = new Intent[1];
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				// Intents of other classes are drained and dropped, so later calls do not see
				// them.
				if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		// Posts a URL-encoded form, the type login2.php reads.
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
