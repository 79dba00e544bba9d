/*
 * Tests the /rest/ commands that manage windows and hand work to the system. openUrl starts a new
 * web window for a result with session and action bar extras, opens a book viewer, or sends
 * ACTION_VIEW for other files. closeWindow finishes with a result that reports unread messages
 * after an update. Other commands cover dictionary lookups, toasts, mail, external and custom-tab
 * browsing, update checks and exit. Each test signs in and starts a platform server, and home
 * opens a fresh window on the home page because several commands finish the window they ran in.
 */
package com.pelvilio.base.webview;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.request;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.pdfview.pdf.PDFView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import platformserver.PlatformServer;

/** Page commands on /rest/ that open, close and leave windows, and the dictionary. */
@RunWith(RobolectricTestRunner.class)
public class WebViewHandlerTest {

	private static final String REST = "http://127.0.0.1:53456/rest/";

	private BlinkApp app;
	private PlatformServer platform;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
		platform = TestSupport.platform();
	}

	private Webview2Activity home() {
		return openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
	}

	@Test
	public void openUrlOpensTheWindowWithItsExtras() {
		Webview2Activity first = home();
		// The url parameter is percent-encoded and arrives decoded; showActionBarInThisWindow=1
		// becomes a boolean extra.
		navigate(first, REST + "openUrl?url=%2FLMS%2Fcursos.php&showActionBarInThisWindow=1");

		ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();
		assertEquals(Webview2Activity.class.getName(), started.intent.getComponent().getClassName());
		// The new window is started for a result, so its close can report back to this window,
		// which stays open.
		assertEquals(3, started.requestCode);
		String url = started.intent.getStringExtra("url");
		assertTrue(url, url.startsWith(app.getLocalServerUrl() + "/LMS/cursos.php?"));
		// The relative URL is made absolute on the local server, and the session token is appended
		// as IDSESSIONDIRECT.
		assertTrue(url, url.contains("IDSESSIONDIRECT=tk101ana"));
		assertTrue(started.intent.getBooleanExtra("showActionBarInThisWindow", false));
		// The default of true makes a missing register extra fail, so only an explicit false
		// passes.
		assertFalse(started.intent.getBooleanExtra("register", true));
		assertFalse(first.isFinishing());

		// Opening the captured intent shows the extras take effect: the URL loads and a custom
		// action bar with the logo appears.
		Webview2Activity second = openWindow(started.intent);
		assertEquals(url, shadowOf(webView(second)).getLastLoadedUrl());
		assertNotNull(second.getSupportActionBar().getCustomView().findViewById(IdRes.ACTION_BAR_LOGO));

		// mode=replace opens the new window and closes this one
		navigate(second, REST + "openUrl?url=%2FLMS%2Fhome.php&mode=replace");
		assertNotNull(shadowOf(second).getNextStartedActivityForResult());
		// The replaced window finishes asynchronously, so the test waits for it.
		TestSupport.await(second::isFinishing);
	}

	@Test
	public void openUrlOfABookOrOfAnotherFileType() throws Exception {
		Webview2Activity a = home();
		// A book URL opens the PDF viewer instead of a web window.
		navigate(a, REST + "openUrl?url=" + Uri.encode("/coursePlayer/librodigital_html.php?idclase=7&idcurso=11"));
		Intent book = shadowOf(a).getNextStartedActivity();
		assertEquals(PDFView.class.getName(), book.getComponent().getClassName());

		a = home();
		// An off-site document goes to the system as ACTION_VIEW of the original URL.
		navigate(a, REST + "openUrl?url=" + Uri.encode("https://outside.example/sheet.docx"));
		Intent doc = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, doc.getAction());
		assertEquals("https://outside.example/sheet.docx", doc.getDataString());

		File audio = new File(UrlHelper.toLocalFilePath("/localdata/audio/intro.mp3"));
		audio.getParentFile().mkdirs();
		Files.write(audio.toPath(), new byte[]{1, 2, 3});
		a = home();
		navigate(a, REST + "openUrl?url=%2Flocaldata%2Faudio%2Fintro.mp3");
		Intent local = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, local.getAction());
		// A local file is shared as a content URI with a MIME type taken from its extension, mp3
		// giving audio/mpeg.
		assertEquals("content", local.getData().getScheme());
		assertEquals("audio/mpeg", local.getType());

		// a name with spaces keeps its type
		Files.write(new File(audio.getParentFile(), "intro part 1.mp3").toPath(), new byte[]{1, 2, 3});
		a = home();
		// Uri.encode turns the spaces into %20, yet the type still comes from the .mp3 extension.
		navigate(a, REST + "openUrl?url=" + Uri.encode("/localdata/audio/intro part 1.mp3"));
		assertEquals("audio/mpeg", shadowOf(a).getNextStartedActivity().getType());
	}

	@Test
	public void closeWindowFinishesTheWindow() {
		Webview2Activity a = home();
		navigate(a, REST + "closeWindow");
		// The page's onBeforeTabletClose hook is evaluated before the window finishes.
		assertTrue(shadowOf(webView(a)).getLastEvaluatedJavascript().contains("window.onBeforeTabletClose()"));
		TestSupport.await(a::isFinishing);
		// A plain close reports RESULT_CANCELED, with no result intent needed.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		// after an update that brought unread messages, the window tells its opener
		a = home();
		navigate(a, REST + "updateofflineWithoutReload");
		// Waiting for ContentUpdater to stop ensures the update's message count is known before
		// the window closes.
		TestSupport.await(() -> !ContentUpdater.getInstance().isRunning());
		navigate(a, REST + "closeWindow");
		TestSupport.await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("updatemessages", shadowOf(a).getResultIntent().getStringExtra("task"));
		// getIntExtra defaults to 0, so the 2 must have been set from the update.
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("messages", 0));
	}

	@Test
	public void dictionaryOpensTheWordsPageOrSaysItIsUnknown() {
		Webview2Activity a = home();
		navigate(a, REST + "searchWordInDictionary?search=membrane");
		Intent page = shadowOf(a).getNextStartedActivity();
		// A known word opens a web window on definition.php with the query, and the platform
		// received a dictionary.php request for the same word.
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("/coursePlayer/definition.php?q=membrane"));
		assertTrue(platform.received("/coursePlayer/dictionary.php").stream().anyMatch(q -> q.contains("q=membrane")));

		navigate(a, REST + "searchWordInDictionary?search=photosynthesis");
		// An unknown word starts nothing and shows a dialog with the not-found message instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		TextView message = ShadowDialog.getLatestDialog().findViewById(IdRes.dialogMessage);
		assertEquals(app.getString(StringRes.dictionaryNotFound), message.getText().toString());
	}

	@Test
	public void commandsHandedToTheSystem() throws Exception {
		Webview2Activity a = home();
		// alert shows msg as the toast text; the title does not appear in it.
		navigate(a, REST + "alert?msg=Saved&title=Notes");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		((WebViewBridge) shadowOf(webView(a)).getJavascriptInterface("Android")).showToast("From the page");
		// The bridge registered as Android is called directly, as page script would call it; the
		// main looper is idled before the toast is checked.
		TestSupport.idleMain();
		assertEquals("From the page", ShadowToast.getTextOfLatestToast());

		navigate(a, "mailto:teacher@example.com?subject=Unit%207&body=Hello");
		Intent mail = shadowOf(a).getNextStartedActivity();
		// A mailto link becomes ACTION_SEND with the address as an array extra and the subject
		// decoded from %20.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"teacher@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Unit 7", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		navigate(a, REST + "openUrlInExternalWindow?url=" + Uri.encode("https://outside.example/a"));
		assertEquals("https://outside.example/a", shadowOf(a).getNextStartedActivity().getDataString());
		navigate(a, REST + "openUrlEmbeddedNative?url=" + Uri.encode("https://outside.example/b"));
		Intent tab = shadowOf(a).getNextStartedActivity();
		assertEquals("https://outside.example/b", tab.getDataString());
		// The session extra marks a custom tab launch and distinguishes it from the plain external
		// window above.
		assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

		// The count taken before the call lets the wait detect a new downloaderPlus.php request,
		// because the command answers OK before that check has run.
		int checks = platform.received("/LMS/downloaderPlus.php").size();
		assertEquals("OK", request(a, REST + "forceCheckUpdates"));
		TestSupport.await(() -> platform.received("/LMS/downloaderPlus.php").size() > checks);
		// The updater must be idle before exit is tested.
		TestSupport.await(() -> !ContentUpdater.getInstance().isRunning());

		navigate(a, REST + "exit");
		// exit finishes the window synchronously, unlike closeWindow, whose finish is awaited.
		assertTrue(a.isFinishing());
	}
}
