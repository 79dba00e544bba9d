/*
 * Feeds URLs to the window's QR flow and checks the outcome. scanned() sends the page's openQR
 * REST command, takes the scanner activity it started and returns the URL as that activity's
 * result. A script code fetched from the platform with the session should be evaluated in the
 * page. A script that cannot be fetched should give an error dialog and leave the page as it was.
 * A URL from another host, or one without the code's type marker, should give the invalid-code
 * dialog and open nothing.
 */
package com.pelvilio.base.classes;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.Strings;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import platformserver.PlatformServer;

/** What the window does with a URL read by its QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class QrHandlerTest {

	private BlinkApp app;
	private PlatformServer platform;
	private Webview2Activity window;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void openWindowSignedIn() throws Exception {
		app = BlinkApp.getInstance();
		platform = TestSupport.platform();
		window = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
	}

	/** The page opens the scanner and the scanner returns this URL, as BarcodeCaptureActivity does. */
	private void scanned(String url) {
		// The REST command should start the scanner activity, which is taken as the next started
		// one.
		navigate(window, "http://127.0.0.1:53456/rest/openQR");
		Intent scanner = shadowOf(window).getNextStartedActivity();
		// The result goes back under the "url_from_qr" extra, the same way the scanner delivers
		// it.
		shadowOf(window).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("url_from_qr", url));
		// The result is handled on the main looper, so run it before checking.
		TestSupport.idleMain();
	}

	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialogMessage)).getText().toString();
	}

	@Test
	public void scriptCodeRunsTheFetchedScriptInThePage() throws Exception {
		// A script code (_qr=2) on the platform's own address.
		scanned(app.getBaseUrl() + "/coursePlayer/qr_class7.js?_qr=2");
		String script = new String(Files.readAllBytes(Paths.get("stubs/platformserver/data/courses/11/coursePlayer/qr_class7.js")), "UTF-8");
		assertEquals(script, shadowOf(webView(window)).getLastEvaluatedJavascript());
		// fetched with the session, which gives the course's files
		assertTrue(platform.received("/coursePlayer/qr_class7.js").get(0).contains("IDSESSIONDIRECT=tk101ana"));
		// A script that loads and runs shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		// This script cannot be fetched: an error dialog appears and the page's last script stays
		// that of class 7.
		scanned(app.getBaseUrl() + "/coursePlayer/qr_class9.js?_qr=2");
		assertEquals(app.getString(Strings.qrScriptError), dialogMessage());
		assertEquals(script, shadowOf(webView(window)).getLastEvaluatedJavascript());
	}

	@Test
	public void foreignOrUntypedCodeIsInvalid() {
		// Another host, even with a valid-looking path and _qr marker, is rejected.
		scanned("https://outside.example/coursePlayer/clases2.php?idclase=7&idcurso=11&_qr=1");
		assertEquals(app.getString(Strings.qrInvalid), dialogMessage());
		// Nothing is opened for an invalid code.
		assertNull(shadowOf(window).getNextStartedActivity());

		// Reset so the next check sees only the dialog from the second scan.
		ShadowDialog.reset();
		// The platform's own address but with no _qr marker: also invalid.
		scanned(app.getBaseUrl() + "/coursePlayer/clases2.php?idclase=7&idcurso=11");
		assertEquals(app.getString(Strings.qrInvalid), dialogMessage());
		assertNull(shadowOf(window).getNextStartedActivity());
	}
}
