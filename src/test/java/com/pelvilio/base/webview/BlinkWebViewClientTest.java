/*
 * Covers the /rest/ commands that pages send to the local address and that the app's web view
 * client answers. These include storing, reading and deleting named params that persist in the
 * session database, and reporting the version and connectivity. The tests also cover refusing URLs
 * that match a block list from managed configuration. Each test opens a signed-in home window:
 * request returns a command's answer body, and navigate feeds a URL through the client's
 * navigation handling.
 */
package com.pelvilio.base.webview;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.request;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelvilio.TestSupport;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.common.RestrictionsLoader;
import com.pelvilio.base.db.DbManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Data commands a page asks on /rest/ and the URL policy of the app's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class BlinkWebViewClientTest {

	/**
	 * Same local port that the version answer reports below.
	 */
	private static final String REST = "http://127.0.0.1:53456/rest/";

	private BlinkApp app;
	private Webview2Activity window;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void openWindowSignedIn() throws Exception {
		app = BlinkApp.getInstance();
		window = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
	}

	@Test
	public void paramsAreStoredReadAndDeleted() throws Exception {
		// setParam answers with an empty body; the value arrives URL-decoded, with %20 becoming a
		// space.
		assertEquals("", request(window, REST + "setParam?name=lastUnit&value=unit%207"));
		assertEquals("{\"value\":\"unit 7\"}", request(window, REST + "getParam?name=lastUnit"));
		DbManager.init(); // read back from disk, as the next start does
		assertEquals("unit 7", DbManager.getSession().settings.get("lastUnit"));

		// delParam is sent as a navigation rather than a request and still takes effect; a missing
		// param reads back as {}.
		navigate(window, REST + "delParam?name=lastUnit");
		assertEquals("{}", request(window, REST + "getParam?name=lastUnit"));
	}

	@Test
	public void versionAndConnection() throws Exception {
		// The version answer is a script statement declaring var app, not plain JSON, and it
		// includes the local port.
		assertEquals("var app={\"name\":\"androidapp\",\"device\":\"androidapp\",\"version\":4.4,\"port\":53456};",
				request(window, REST + "version"));
		// connected is 1 or 0 and follows the online switch immediately.
		assertEquals("{\"connected\":1}", request(window, REST + "connection"));
		TestSupport.setOnline(false);
		assertEquals("{\"connected\":0}", request(window, REST + "connection"));
	}

	@Test
	public void blockedUrlIsNotOpened() throws Exception {
		Bundle mdm = new Bundle();
		// The pattern has * on both sides, so any URL containing games.example matches.
		mdm.putString("urls_black_list", "*games.example*");
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(mdm);
		// applyRestrictions re-reads the managed bundle set just above into the URL block lists.
		new RestrictionsLoader().applyRestrictions();

		String loaded = shadowOf(webView(window)).getLastLoadedUrl();
		// The navigation is handled, so navigate returns true, but the web view's last loaded URL
		// stays what it was.
		assertTrue(navigate(window, "https://games.example/play"));
		assertEquals(loaded, shadowOf(webView(window)).getLastLoadedUrl());
		// A resource request to a blocked host gets an empty answer.
		assertEquals("", request(window, "https://games.example/play/logo.png"));

		navigate(window, REST + "openUrl?url=" + android.net.Uri.encode("https://games.example/play"));
		// openUrl also refuses the blocked URL: no activity starts, and a toast shows the blocked
		// message.
		assertNull(shadowOf(window).getNextStartedActivity());
		assertEquals(app.getString(StringRes.urlBlocked), ShadowToast.getTextOfLatestToast());

		// a URL on no list still opens
		assertTrue(navigate(window, "https://school.example/page"));
		assertEquals("https://school.example/page", shadowOf(webView(window)).getLastLoadedUrl());
	}
}
