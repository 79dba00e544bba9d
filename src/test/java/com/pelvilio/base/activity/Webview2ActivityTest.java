/*
 * Covers the generic web window opened by TestSupport.openWindow: the open-in-browser button shown
 * only for pages off the local server, the back button that either finishes or runs a script the
 * page set, full-screen video through the WebChromeClient, the trimmed text-selection menu with
 * its highlighter item, and the power-save prompt. Each test opens its own window while signed in.
 */
package com.pelvilio.base.activity;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.common.BlinkApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The generic web window: its action bar, back and close, video full screen, selection menu, power save. */
@RunWith(RobolectricTestRunner.class)
public class Webview2ActivityTest {

	private static final String REST = "http://127.0.0.1:53456/rest/";

	private BlinkApp app;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
	}

	@Test
	public void actionBarOpensOutsidePageInBrowserAndBackCloses() {
		Webview2Activity a = openWindow("https://outside.example/page.html");
		View bar = a.getSupportActionBar().getCustomView();
		View openInBrowser = bar.findViewById(IdRes.OPEN_IN_BROWSER);
		// An outside page gets the open-in-browser button; a local page hides it, as the next test
		// checks.
		assertEquals(View.VISIBLE, openInBrowser.getVisibility());
		openInBrowser.performClick();
		// The click starts a VIEW intent for the same address instead of loading it in the window.
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://outside.example/page.html", browser.getDataString());

		bar.findViewById(IdRes.BACK_BUTTON).performClick();
		// With no page-defined back action the back button finishes the window, asynchronously,
		// hence the await.
		TestSupport.await(a::isFinishing);
	}

	@Test
	public void backRunsThePagesCloseBackScript() {
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		assertEquals(View.GONE, a.getSupportActionBar().getCustomView().findViewById(IdRes.OPEN_IN_BROWSER).getVisibility());
		// setButton with id close-back replaces the back button's behaviour with the given action
		// script.
		navigate(a, REST + "setButton?button=" + Uri.encode("{\"id\":\"close-back\",\"title\":\"Back\",\"enabled\":true,\"visible\":true,\"action\":\"blink.back()\"}"));
		a.getSupportActionBar().getCustomView().findViewById(IdRes.BACK_BUTTON).performClick();
		assertEquals("blink.back()", shadowOf(webView(a)).getLastEvaluatedJavascript());
		// Once the page has set an action, back runs the script instead of closing.
		assertFalse(a.isFinishing());
	}

	@Test
	public void videoGoesFullScreenAndBack() {
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		WebChromeClient chrome = shadowOf(webView(a)).getWebChromeClient();
		View video = new View(a);
		boolean[] hidden = {false};
		// The callback flips hidden[0] so the test can tell that hiding the custom view calls it.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		// While the video shows it is attached under the window's decor view and the usual content
		// root is taken out.
		assertSame(a.getWindow().getDecorView(), video.getRootView());
		assertNull(a.findViewById(IdRes.CONTENT_ROOT));
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertNotNull(a.findViewById(IdRes.CONTENT_ROOT));
		// Hiding puts the content root back and detaches the video view.
		assertNull(video.getParent());
	}

	@Test
	public void selectionMenuHighlights() {
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		// A floating action mode starts with copy and select all; the window's own handling then
		// edits this menu.
		ActionMode mode = webView(a).startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) {
				menu.add(0, android.R.id.copy, 0, "Copy");
				menu.add(0, android.R.id.selectAll, 0, "Select all");
				return true;
			}
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		}, ActionMode.TYPE_FLOATING);
		assertNotNull(mode);
		// Select all is removed; the highlighter item after it keeps its action
		assertNull(mode.getMenu().findItem(android.R.id.selectAll));
		assertNotNull(mode.getMenu().findItem(android.R.id.copy));
		// The highlighter item the window adds must evaluate the tool manager's button-click
		// script.
		mode.getMenu().performIdentifierAction(IdRes.HIGHLIGHTER_ITEM, 0);
		assertEquals("blink.tools.manager.buttonClick('boton_subrayador')", shadowOf(webView(a)).getLastEvaluatedJavascript());
	}

	@Test
	public void powerSaveAsksToTurnItOffOnResume() {
		// Power save is switched on before the window opens, so the window finds it on resume and
		// shows the dialog.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
		openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		TextView message = ShadowDialog.getLatestDialog().findViewById(IdRes.dialogMessage);
		assertEquals(app.getString(StringRes.powerSaveMessage), message.getText().toString());
	}
}
