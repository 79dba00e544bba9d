/*
 * Tests how the web window carries out a page's image upload and its file input through activity
 * results. saveImage opens a chooser that offers a gallery pick plus a camera capture into a
 * FileProvider URI. It uploads the result to the given platform script off the main thread behind
 * a progress dialog, then passes the platform's answer to the named JavaScript callback. For a
 * file input, the window asks for audio and camera permissions first, then opens a chooser whose
 * result, or null on cancel, goes to the page's callback; a result with no callback waiting is
 * ignored.
 */
package com.pelvilio.base.webview;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import platformserver.PlatformServer;

/** A page's image upload (/rest/saveImage) and its <input type=file>, through the window's results. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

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
		// FileProvider keeps its folders in a static cache; each test has new folders.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@Test
	public void photoTakenIsUploadedAndCallbackGetsServerAnswer() throws Exception {
		// The callback value is encoded so its own &id=9 stays inside it; the window later passes
		// 9 as the callback's third argument.
		navigate(window, "http://127.0.0.1:53456/rest/saveImage?script=/LMS/uploadImage.php&callback=" + Uri.encode("imageSaved&id=9"));
		IntentForResult chooser = shadowOf(window).getNextStartedActivityForResult();
		assertEquals(5, chooser.requestCode);
		// The chooser wraps the gallery pick as EXTRA_INTENT and offers the camera as the first of
		// its initial intents.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// The camera app writes the photo into the FileProvider URI and answers without data.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo URI belongs to the app's FileProvider authority, which is why the content
		// resolver can open it for writing here.
		assertEquals("com.pelvilio.providers.FileProvider", photo.getAuthority());
		// The upload is compared byte for byte with this array, so a few bytes are enough.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
			out.write(jpeg);
		}
		// With no data URI in the result, the window must use the photo URI it handed to the
		// camera.
		shadowOf(window).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		// The upload runs off the main thread: the window is back at once, showing its progress.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// String.valueOf turns a null last script into the text null so startsWith cannot throw
		// while await polls.
		TestSupport.await(() -> String.valueOf(shadowOf(webView(window)).getLastEvaluatedJavascript()).startsWith("imageSaved"));

		PlatformServer.Part upload = platform.lastUpload("/LMS/uploadImage.php");
		assertArrayEquals(jpeg, upload.bytes());
		assertEquals(photo.getLastPathSegment(), upload.filename());
		// By the time the callback ran, the progress dialog had been dismissed; it is still the
		// latest dialog and holds the progress bar.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(IdRes.progress_bar));
		String script = shadowOf(webView(window)).getLastEvaluatedJavascript();
		// The platform's JSON reaches the callback escaped inside a single-quoted JSON.parse. The
		// stored name is u101-, digits, a dash, then the photo's file name, with its dots escaped
		// for the pattern.
		assertTrue(script, script.matches("imageSaved\\(JSON\\.parse\\('\\{\\\\\"result\\\\\":\\\\\"OK\\\\\",\\\\\"name\\\\\":\\\\\"u101-\\d+-"
				+ photo.getLastPathSegment().replace(".", "\\.") + "\\\\\",.*\\}'\\),undefined,\"9\"\\)"));
	}

	@Test
	public void fileInputOpensTheAppChooserAndReturnsThePick() {
		// Both permissions are granted at app level, yet the window still requests them, and the
		// test answers that request by hand.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		WebView wv = webView(window);
		Uri[][] picked = {null};
		// Returning true means the window has taken the callback; the lambda records whatever the
		// window later delivers.
		assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, v -> picked[0] = v, null));
		String[] asked = shadowOf(window).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), Arrays.asList(asked));
		// The permission result is delivered by calling the window's handler directly with the
		// same request code and permissions.
		window.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		IntentForResult chooser = shadowOf(window).getNextStartedActivityForResult();
		assertEquals(6, chooser.requestCode);
		Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser nests two levels: the inner intent holds GET_CONTENT as its own EXTRA_INTENT
		// and offers three initial alternatives.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) inner.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(3, inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		Uri file = Uri.parse("content://media/external/images/media/12");
		shadowOf(window).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
		// A single data URI reaches the page as a one-element array.
		assertArrayEquals(new Uri[]{file}, picked[0]);
	}

	@Test
	public void chooserResultWithNoPageWaitingIsDropped() {
		// As when the process was recreated while the chooser was open: no page callback is pending.
		window.setFilePathCallback(null);
		// With the callback cleared, a result for the chooser's request code must be ignored
		// without throwing or finishing the window.
		window.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));
		assertFalse(window.isFinishing());
	}

	@Test
	public void refusedCameraIsToldAndCancelledChooserReturnsNothing() {
		WebView wv = webView(window);
		// picked starts non-null, so the later assertNull shows the callback really was called,
		// with null.
		Uri[][] picked = {new Uri[0]};
		shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, v -> picked[0] = v, null);
		// With audio granted and camera denied, a toast tells the user, yet the chooser still
		// opens.
		window.onRequestPermissionsResult(6, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(StringRes.camera_permission_denied), ShadowToast.getTextOfLatestToast());
		IntentForResult chooser = shadowOf(window).getNextStartedActivityForResult();
		// A cancelled result with no intent delivers null to the page.
		shadowOf(window).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertNull(picked[0]);
	}
}
