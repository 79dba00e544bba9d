/*
 * Gives the app's Robolectric tests a shared platform replacement, network states, a signed-in
 * session and ways to drive the web windows. platform starts one server per JVM and points the
 * current BlinkApp at it each time it is called. navigate and request call a window's
 * WebViewClient directly in place of page activity, then run the main looper. await and idle
 * advance the main looper while background threads finish. signedIn bundles platform, setOnline
 * and signIn before each test and stops the local server after it.
 */
package com.pelvilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.FileDeleter;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.helpers.ResponseParser;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

/** Shared set-up of the app's tests: the platform server's replacement and the network state. */
public final class TestSupport {

	/**
	 * Static, so every test in the JVM shares one server and its recorded requests.
	 */
	private static PlatformServer platform;

	private TestSupport() {
	}

	/** Starts the platform server's replacement (once) and points the app at it. */
	public static PlatformServer platform() throws IOException {
		if (platform == null) {
			// Port 0 lets the system pick a free port; the data folder is resolved against the
			// working directory.
			platform = PlatformServer.start(0, new File("stubs/platformserver/data"));
		}
		// Repeated on every call, not only on the first start, so the BlinkApp instance in use is
		// always pointed at the server.
		BlinkApp.getInstance().setOverrideUrl(platform.baseUrl());
		return platform;
	}

	/** Online through Wi-Fi, or offline (no active network), as BlinkApp.isConnected reads it. */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) BlinkApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online) {
			// The active network gets Wi-Fi transport and the not-roaming capability.
			NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
			shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		} else {
			// Offline means no default network is active and there is no active network info.
			shadowOf(cm).setDefaultNetworkActive(false);
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/** Signs in through /LMS/login.php as LoginRequestRunnable does and stores the session. */
	public static void signIn(String email, String password) throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		// A failed login leaves userData null; the session is still saved, which stores that
		// logged-out state.
		app.userData = ResponseParser.parseLogin(HttpRequestTask.getString(UrlHelper.buildLoginUrl(email, password), 15), false);
		if (app.userData != null) {
			// These settings are written before saveSession, so the stored session keeps the
			// username and has selective download turned on.
			app.userData.settings.put("username", email);
			app.userData.settings.put(SelectiveDownloadManager.SELECTIVE_DOWNLOAD_ACTIVE, "true");
		}
		DbManager.saveSession();
	}

	/** A web window (Webview2Activity) created and resumed on this intent, or on an intent with this url extra. */
	public static Webview2Activity openWindow(Intent intent) {
		return Robolectric.buildActivity(Webview2Activity.class, intent).setup().get();
	}

	public static Webview2Activity openWindow(String url) {
		// The intent targets Webview2Activity explicitly and carries only the url extra.
		return openWindow(new Intent(BlinkApp.getInstance(), Webview2Activity.class).putExtra("url", url));
	}

	/** The WebView that Webview2Activity added to its content root. */
	public static WebView webView(Activity window) {
		ViewGroup root = window.findViewById(IdRes.CONTENT_ROOT);
		// The WebView is taken as the last child of the content root; any other view there makes
		// this cast fail.
		return (WebView) root.getChildAt(root.getChildCount() - 1);
	}

	/** The first view of this type in the tree under v (depth first), or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		// v itself is checked first, so find(root, ViewGroup.class) returns root.
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	/** The page navigates to this URL (a link or location.href): the window's WebViewClient decides. */
	public static boolean navigate(Activity window, String url) {
		WebView wv = webView(window);
		// The WebViewClient is called directly in place of the page's own navigation; true means
		// the client took the URL over.
		boolean handled = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		// Work the client posts, such as starting an activity, runs before this returns.
		idleMain();
		return handled;
	}

	/** The page requests this URL (XHR, script, image): the body the window's WebViewClient answers, or null. */
	public static String request(Activity window, String url) throws IOException {
		WebView wv = webView(window);
		WebResourceResponse r = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, url);
		idleMain();
		// A null response means the client let the WebView load the URL itself; a body is decoded
		// as UTF-8.
		return r == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs what is queued on the main looper. */
	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (at most 10 s); fails otherwise. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before the deadline, so one that already holds returns at once;
		// after that it is checked about every 20 ms plus the looper's work.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
			idleMain();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test in place of going unnoticed.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * As in a new process: stops a sync left running, drops the sync, offline-package and file
	 * deleter singletons (which keep an earlier test's app) and inits the manager as initApp does.
	 */
	public static void freshSyncServices() throws Exception {
		// The old sync is stopped before its singleton is dropped, so it cannot keep running
		// beside the new one.
		ContentUpdater.getInstance().stopUpdate();
		for (Class<?> c : new Class<?>[] {ContentUpdater.class, SelectiveDownloadManager.class, FileDeleter.class}) {
			// Each class must have a private static field named "instance"; a renamed field throws
			// NoSuchFieldException.
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// getInstance builds a new manager now that the field is null.
		SelectiveDownloadManager.getInstance().init();
	}

	/** Each test signed in as ana@example.com, online, against the platform server's replacement; the app's local server stopped after it. */
	public static ExternalResource signedIn() {
		// Meant as a JUnit rule: before runs ahead of each test and after runs even when the test
		// fails.
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				platform();
				setOnline(true);
				// The credentials of user 101 in the replacement's data.
				signIn("ana@example.com", "ana-pass-1");
			}

			@Override
			protected void after() {
				stopLocalServer();
			}
		};
	}

	/** Stops the app's local server, so the next test's app can bind its port. */
	public static void stopLocalServer() {
		BlinkApp.getInstance().localWebServer.stopServer();
	}

	/** Runs the main looper until idle, then waits for background work, repeatedly. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// A do-while loop, so the looper runs at least once even when millis is 0; idle(200)
			// makes about four rounds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}
}
