/*
 * Walks the app's start-up screens in a Robolectric JVM and prints what each one shows. It points
 * the app at the platform replacement, marks the device online and starts the launcher activity.
 * It then repeatedly builds the activity from the latest started intent, prints its view tree and
 * waits for the next activity the app starts. On the web login window, and only when a user is
 * given, it posts the login form itself and hands the page's redirect to the window's
 * WebViewClient. The walk ends when no screen follows, after a screen that is not a login
 * activity, or after six screens.
 */
package com.pelvilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvilio.base.activity.BaseLoginActivity;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;

/**
 * The README's start command (not a test: surefire's default includes pass it over). Starts the app
 * as Android would, against the platform server's replacement, and prints each screen it shows:
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.user=... -Dstart.password=...]`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@After
	public void stopServer() {
		// Runs even when start throws, so the app's local server port is freed.
		TestSupport.stopLocalServer();
	}

	@Test
	public void start() throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		PlatformServer platform = TestSupport.platform();
		TestSupport.setOnline(true);
		// Gives the app's base folder 100000 total, free and available blocks, so its storage
		// checks see free space.
		ShadowStatFs.registerStats(app.baseFolder, 100000, 100000, 100000);
		say("Platform server (replacement) at " + platform.baseUrl());
		say("BlinkApp started: appError " + app.appError + ", local server " + app.getLocalServerUrl());

		// The launcher intent is resolved through the package manager to find the launcher
		// activity's class, as Android's launcher would.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Read once and set to null after the first sign-in, so the form is posted at most once
		// per run.
		String user = System.getProperty("start.user");
		// The cap of six screens ends a loop of activities that keep starting one another.
		for (int screens = 0; intent != null && screens < 6; screens++) {
			// The activity class is loaded by the name in the intent's component; setup drives it
			// through create, start and resume.
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Runs the tasks posted on the main looper, including those delayed up to 500 ms,
			// before the screen is printed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			say("\n== " + a.getClass().getSimpleName() + (intent.hasExtra("url") ? " (url " + intent.getStringExtra("url") + ")" : "") + " shows:");
			show(a.getWindow().getDecorView());
			// The "register" extra marks the web window as the login page; other web windows end
			// the walk below.
			if (a instanceof Webview2Activity && intent.getBooleanExtra("register", false) && user != null) {
				String target = signIn(platform, intent.getStringExtra("url"), user, System.getProperty("start.password", ""));
				user = null;
				if (target == null) break;
				say("The page goes to " + target + ": handed to the window's WebViewClient");
				TestSupport.navigate(a, target);
			} else if (!(a instanceof BaseLoginActivity)) {
				break;
			}
			intent = nextStarted();
			if (intent == null) {
				// With no new activity in 30 seconds, the current screen is printed again as it is
				// now.
				say("Stays on " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finishing)" : "") + ":");
				show(a.getWindow().getDecorView());
			}
		}
		say("\nStops here." + (System.getProperty("start.user") == null ? " Sign in with -Dstart.user=... -Dstart.password=..." : ""));
	}

	/** Posts the web login form as the page does; the URL its script goes to, or null. */
	private static String signIn(PlatformServer platform, String loginUrl, String user, String password) throws Exception {
		// offlinePort is copied from the login URL's query; email and password are URL-encoded, so
		// "a+b@x" is sent as "a%2Bb%40x".
		String form = "offlinePort=" + Uri.parse(loginUrl).getQueryParameter("offlinePort") + "&email=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
				+ "&contrasena=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
		say("\nSigning in as " + user + ": form posted to " + platform.baseUrl() + "/login2.php");
		HttpURLConnection c = (HttpURLConnection) new URL(platform.baseUrl() + "/login2.php").openConnection();
		// Turning output on makes HttpURLConnection send a POST with the form as its body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Takes the first quoted URL after "location.href = " in the answer's script.
		Matcher target = Pattern.compile("location.href = \"([^\"]+)\"").matcher(page);
		if (target.find()) return target.group(1);
		// No redirect means the login failed; the page's text usually carries the platform's
		// message.
		say("  the page answers: " + text(page));
		return null;
	}

	/** The next activity of the app started (at most 30 s), or null. */
	private static Intent nextStarted() throws InterruptedException {
		// Polls every 50 ms for up to 30 seconds, advancing the main looper by 100 ms each round
		// so delayed starts also happen.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Drains all queued started intents; implicit ones or those for other packages, such
			// as a permission request or an ACTION_VIEW, are printed and skipped.
			for (Intent i; (i = shadowOf(BlinkApp.getInstance()).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getPackageName().equals(BlinkApp.getInstance().getPackageName())) {
					say("-> starts " + i.getComponent().getShortClassName());
					return i;
				}
				say("-> asks Android: " + i.getAction());
			}
		}
		return null;
	}

	/** The shown text views, buttons and web views under v; a web view's page as the platform or the local server gives it. */
	private static void show(View v) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// entirely.
		if (!v.isShown()) return;
		if (v instanceof WebView) {
			// The shadow WebView displays nothing, so the last URL it loaded is fetched over HTTP
			// to show what the page would contain.
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			say("  WebView loads " + url);
			try {
				say("    page: " + text(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8)));
			} catch (Exception e) {
				// Covers a WebView that loaded nothing (a null URL) as well as a server that
				// cannot be reached.
				say("    page not fetched: " + e);
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			say("  " + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		}
		// Children are visited depth first, in drawing order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			show(((ViewGroup) v).getChildAt(i));
		}
	}

	/** A page's text and form fields, in one line. */
	private static String text(String html) {
		// Example: "<input type=\"text\" name=\"email\">" becomes "[email (text)]", while hidden
		// inputs are removed; scripts and titles are dropped and other tags become spaces.
		String text = html.replaceAll("(?s)<script.*?</script>|<title>.*?</title>", " ")
				.replaceAll("<input type=\"(\\w+)\" name=\"(\\w+)\"[^>]*>", "[$2 ($1)]").replaceAll("<[^>]+>", " ")
				.replaceAll("\\[\\w+ \\(hidden\\)\\]", "").replaceAll("\\s+", " ").trim();
		// Cut to 300 characters plus "..." so that one page fits on one line.
		return text.length() > 300 ? text.substring(0, 300) + "..." : text;
	}

	private static void say(String line) {
		// stderr: `mvn -q` shows it (surefire passes test stdout on at INFO level only)
		System.err.println(line);
	}
}
