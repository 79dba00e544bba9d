/*
 * Exercises the main tabbed screen by feeding REST addresses to the current tab's web view client
 * as if its page navigated there. Tab changes are checked through the shared WebViewTabs
 * singleton, a window result carrying task forcelms is delivered back to the screen, and the exit
 * request must finish the screen, start CloseActivity and stop the local server.
 */
package com.pelvilio.base.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.webview.WebViewTabs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.net.URL;

/** The main screen's tabs follow the page's /rest/goToTab and the results of the windows it opens; its /rest/exit logs out. */
@RunWith(RobolectricTestRunner.class)
public class Webview1ActivityTest {

	private static final String REST = "http://127.0.0.1:53456/rest/";

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Test
	public void pageAndWindowResultsSelectTabs() throws Exception {
		Webview1Activity main = Robolectric.buildActivity(Webview1Activity.class).setup().get();
		WebViewTabs tabs = WebViewTabs.getInstance();
		// A freshly built main screen starts on the home tab.
		assertEquals("home", tabs.getCurrentTab().id);

		page(REST + "goToTab?tabid=courses");
		assertEquals("courses", tabs.getCurrentTab().id);
		// Switching to courses also loads that tab's page in its own web view.
		assertTrue(shadowOf(tabs.getCurrentWebView()).getLastLoadedUrl().endsWith("/LMS/cursos_.htm"));

		// A window opened from the tab returns "forcelms" with the section to show.
		page(REST + "openUrl?url=" + Uri.encode("/LMS/home.php?id=5"));
		IntentForResult window = shadowOf(main).getNextStartedActivityForResult();
		// The window opens for result with request code 3, which receiveResult uses to route the
		// result back.
		assertEquals(3, window.requestCode);
		shadowOf(main).receiveResult(window.intent, Activity.RESULT_OK,
				new Intent().putExtra("task", "forcelms").putExtra("url", "/LMS/home.php").putExtra("section", "home").putExtra("messages", 4));
		// The section extra, home, decides which tab is selected after the result.
		assertEquals("home", tabs.getCurrentTab().id);
	}

	@Test
	public void pageExitLogsOut() throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		Webview1Activity main = Robolectric.buildActivity(Webview1Activity.class).setup().get();
		page(REST + "exit");
		// Finishing happens asynchronously, so it is awaited.
		TestSupport.await(() -> main.isFinishing());
		assertEquals(CloseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After logging out the local server no longer answers, so opening one of its pages throws
		// IOException.
		assertThrows(IOException.class, () -> new URL(app.getLocalServerUrl() + "/LMS/home_.htm").openStream());
	}

	/** The current tab's page navigates to this URL. */
	private static void page(String url) {
		WebView wv = WebViewTabs.getInstance().getCurrentWebView();
		// Going through shouldOverrideUrlLoading is how a real page navigation reaches the client;
		// its return value is not used, and the idle lets the posted reaction run.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		TestSupport.idleMain();
	}
}
