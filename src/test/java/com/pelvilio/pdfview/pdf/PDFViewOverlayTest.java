/*
 * Covers the web overlay laid over the PDF, printing, and the dictionary lookup of a selected
 * word. setUp gives book 501 an empty-overlay URL, the timer tool and the gamification score
 * before any viewer opens, so those menu items exist. Overlay tools are checked through the last
 * JavaScript evaluated in the overlay's shadow WebView. The page load and the showWebView request
 * are played by calling the WebViewClient directly. Printing replaces Android's print service with
 * a proxy that records print calls, then acts as the spooler by calling the adapter's layout and
 * write. The @After clears the activity-context property that the print test sets.
 */
package com.pelvilio.pdfview.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.*;
import android.print.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.pelvilio.TestSupport;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import platformserver.PlatformServer;

/** The viewer's overlay web tools, print and define-a-word on book 501 of the platform server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewOverlayTest {
	/** PDFView's menu item ids. */
	static final int TOC = -5, TIMER = -6, GAMIFICATION = -16, SEARCH_DOCUMENT = -11;

	PlatformServer platform;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		platform = TestSupport.platform();
		JsonObject book = platform.book("501");
		book.addProperty("urlEmptyOverlay", "/coursePlayer/webclass.html.php?idcurso=11&idlibro=501");
		book.addProperty("activateTimerTool", 1);
		book.addProperty("enabledGamificationScore", true);
	}

	@After
	public void stop() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void overlayToolsRunTheirScriptsInTheOverlayPage() throws Exception {
		PDFView v = PDFViewTest.openBook().get();
		WebView overlay = v.getWebView();
		assertSame(v.findViewById(com.pelvilio.pdfview.R.id.overlayWebView), overlay);
		// The overlay loads the book's configured empty-overlay URL as soon as the viewer opens.
		String url = shadowOf(overlay).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/coursePlayer/webclass.html.php?idcurso=11&idlibro=501"));
		// the page has loaded: the timer starts, the lateral index opens if it must, the TOC item is enabled
		ShadowWebView page = shadowOf(overlay);
		// The shadow WebView loads nothing, so the test reports the page as finished itself.
		page.getWebViewClient().onPageFinished(overlay, url);
		TestSupport.idleMain();
		assertEquals("blink.lateralToc.openIndexAtStartIfNeeded(false)", page.getLastEvaluatedJavascript());
		assertTrue(PDFViewTest.menu(v).findItem(TOC).isEnabled());
		assertTrue(PDFViewTest.menu(v).findItem(TIMER).isVisible());
		assertTrue(PDFViewTest.menu(v).findItem(GAMIFICATION).isVisible());
		PDFViewTest.select(v, TOC);
		assertEquals("blink.lateralToc.toggle()", page.getLastEvaluatedJavascript());
		PDFViewTest.select(v, TIMER);
		assertEquals("blink.tools.timer.toggle()", page.getLastEvaluatedJavascript());
		PDFViewTest.select(v, GAMIFICATION);
		assertEquals("blink.gamification.scoreboard.toggle()", page.getLastEvaluatedJavascript());
		// a page turn tells the overlay the new page, counted from 0
		PDFViewTest.fling(v, -300);
		// One fling moves from page 1 to page 2, and the overlay is sent 1 because its pages count
		// from 0.
		assertEquals("blink.lateralToc.updatePageVariables(1)", page.getLastEvaluatedJavascript());
		// the page shows itself; another tool then hides its widgets
		page.getWebViewClient().shouldInterceptRequest(overlay, BlinkApp.getInstance().getLocalServerUrl() + "/rest/showWebView?state=1");
		TestSupport.idleMain();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		PDFViewTest.select(v, PDFViewTest.THUMBNAILS);
		// Opening thumbnails tells the overlay to hide its widgets.
		assertEquals("blink.events.trigger('widget:widgetHides');", page.getLastEvaluatedJavascript());
	}

	@Test
	public void printHandsThePdfToAndroidsPrintFramework() throws Exception {
		// each activity its own context whose outer context is the activity, as on Android
		System.setProperty("robolectric.createActivityContexts", "true");
		List<Object[]> jobs = new ArrayList<>();
		// A binder proxy for the print service: each print call's arguments are kept in jobs, and
		// every call returns null.
		ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
				IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class},
				(proxy, method, args) -> {
					if (method.getName().equals("print")) jobs.add(args);
					return null;
				}));
		shadowOf(BlinkApp.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		// Opened through the direct upload link of the book's PDF rather than the class page's
		// book link.
		PDFView v = PDFViewTest.open(PDFViewTest.tapLink(UrlHelper.toServerUrl("/useruploads/books/501.pdf"))).get();
		// This item first shows the annotations-summary options dialog; its positive button then
		// sends the print job.
		PDFViewTest.select(v, SEARCH_DOCUMENT);
		DialogFragment options = (DialogFragment) v.getSupportFragmentManager().findFragmentByTag("print_annotations_summary_dialog");
		((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		assertEquals(1, jobs.size());
		// named after the local copy; printed from the activity
		assertEquals(new File(UrlHelper.toLocalFilePath(v.getPdfUriValue())).getName(), jobs.get(0)[0]);
		// The second argument holds the viewer itself in mActivity. This relies on the
		// activity-context property set at the start of the test.
		assertSame(v, ReflectionHelpers.getField(jobs.get(0)[1], "mActivity"));
		// the print spooler's part: lay the document out and write it
		PrintDocumentAdapter adapter = ReflectionHelpers.getField(jobs.get(0)[1], "mDocumentAdapter");
		PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
		}, null);
		// The laid-out document reports the book's 4 pages.
		assertEquals(4, info[0].getPageCount());
		File printed = new File(v.getCacheDir(), "printed.pdf");
		boolean[] written = new boolean[1];
		// MODE_CREATE with read-write creates the cache file that the adapter writes into.
		try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
			adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
				@Override public void onWriteFinished(PageRange[] pages) { written[0] = true; }
			});
		}
		assertTrue(written[0]);
		try (PDDocument doc = PDDocument.load(printed)) {
			// The printed file carries no password, unlike the stored copy.
			assertFalse(doc.isEncrypted());
			assertEquals(4, doc.getNumberOfPages());
		}
	}

	@Test
	@Config(qualifiers = "es")
	public void aSelectedWordIsLookedUpInTheDictionary() throws Exception {
		PDFView v = PDFViewTest.openBook().get();
		// a long press on "membrane." at the end of page 2 selects the word alone and shows the quick menu
		PopupMenu quickMenu = longPressOnPage2(v, "membrane.");
		assertEquals("membrane", v.pdfViewCtrl.getSelection(2).getAsUnicode());
		MenuItem define = quickMenu.getMenu().getItem(0);
		assertTrue(define.isVisible());
		shadowOf(quickMenu).getOnMenuItemClickListener().onMenuItemClick(define);
		TestSupport.idleMain();
		// The lookup reaches the platform's dictionary endpoint with q=membrane, and the
		// definition page then opens in a new activity. The selection is cleared afterwards.
		assertTrue(platform.received("/coursePlayer/dictionary.php").stream().anyMatch(q -> q.contains("q=membrane")));
		Intent definition = shadowOf(BlinkApp.getInstance()).getNextStartedActivity();
		assertTrue(String.valueOf(definition), definition.getStringExtra("url").contains("/coursePlayer/definition.php?q=membrane"));
		assertFalse(v.pdfViewCtrl.hasSelection());
		// a book without the dictionary offers no Define
		platform.book("501").addProperty("enableDictionary", 0);
		// With enableDictionary 0 a quick menu is still shown, but it has no items.
		assertEquals(0, longPressOnPage2(PDFViewTest.openBook().get(), "membrane.").getMenu().size());
	}

	/** Turns to page 2 and long-presses the word there; returns the quick menu shown. */
	private static PopupMenu longPressOnPage2(PDFView v, String word) {
		PDFViewTest.fling(v, -300);
		double[] at = PDFViewTest.center(PDFViewTest.word(v, 2, word));
		// The word's centre, given in page coordinates, is converted to the screen point on page
		// 2.
		double[] p = v.pdfViewCtrl.convPagePtToScreenPt(at[0], at[1], 2);
		long t = SystemClock.uptimeMillis();
		v.pdfViewCtrl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
		// The finger is held 100 ms past the long-press timeout, so the gesture counts as a long
		// press before the up arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.pdfViewCtrl.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
		return ShadowPopupMenu.getLatestPopupMenu();
	}
}
