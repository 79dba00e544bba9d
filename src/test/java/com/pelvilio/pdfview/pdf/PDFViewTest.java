/*
 * Tests the viewer's core features on book 501 and also holds the helpers the other viewer tests
 * import. tapLink and open start a viewer the way the app does, and menu and select drive its
 * options menu. drag and fling feed synthetic touches to pdfViewCtrl, while word, center and
 * annotTypes read the page back. open waits until both the document and the menu exist, because
 * menu items are read through the private menu field and are missing before then. drag converts
 * page points for the current page, so the page must be set before dragging.
 */
package com.pelvilio.pdfview.pdf;

import static com.pelvilio.TestSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelvilio.TestSupport;
import com.pelvilio.base.ViewIds;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.R;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.TextExtractor;
import com.soldebex.pdf.controls.SearchResultsView;
import com.soldebex.pdf.controls.SearchToolbar;
import com.soldebex.pdf.controls.UserBookmarkDialogFragment;
import com.soldebex.pdf.tools.ToolManager.ToolMode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The book viewer on book 501 of the platform server's replacement, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewTest {
	/** PDFView's menu item ids. */
	static final int SAVE_COPY = -7, SEARCH = 101, THUMBNAILS = -9, BOOKMARKS = -10, REDO = -13, UNDO = -14, TTS = -17, PAGES = -2, PINS = -1;
	/**
	 * Class 7 of course 11. It is a server path that callers pass through UrlHelper.toServerUrl
	 * before tapping it.
	 */
	static final String BOOK = "/coursePlayer/librodigital_html.php?idclase=7&idcurso=11";

	BlinkApp app;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
	}

	/** A link tapped in the class page's web window; returns the activity it starts. */
	static Intent tapLink(String link) {
		// The link is followed from the class page's window. The result is whatever activity the
		// app started, or null when the link started none.
		TestSupport.navigate(TestSupport.openWindow(UrlHelper.toServerUrl("/coursePlayer/clases2.php?idclase=7&idcurso=11")), link);
		return shadowOf(BlinkApp.getInstance()).getNextStartedActivity();
	}

	/** Starts the viewer and waits (bounded) for its document and menu. */
	static ActivityController<PDFView> open(Intent intent) throws Exception {
		// Fails early if the link started something other than the viewer.
		assertEquals(PDFView.class.getName(), intent.getComponent().getClassName());
		ActivityController<PDFView> c = Robolectric.buildActivity(PDFView.class, intent).setup();
		// A bounded wait, since the document and the menu both become ready only after setup.
		TestSupport.await(() -> c.get().pdfViewCtrl.getDoc() != null && menu(c.get()) != null);
		return c;
	}

	static ActivityController<PDFView> openBook() throws Exception {
		return open(tapLink(UrlHelper.toServerUrl(BOOK)));
	}

	static Menu menu(PDFView v) {
		try {
			// menu is a private field of PDFView, read by reflection. A missing field surfaces as
			// a failed assertion rather than a checked exception.
			Field f = PDFView.class.getDeclaredField("menu");
			f.setAccessible(true);
			return (Menu) f.get(v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void select(PDFView v, int id) {
		// The real menu item is passed to onOptionsItemSelected. The main looper is then idled so
		// posted work finishes before the caller asserts.
		v.onOptionsItemSelected(menu(v).findItem(id));
		TestSupport.idleMain();
	}

	/** A finger moving over these page points of the current page. */
	static void drag(PDFView v, double[]... pagePoints) {
		// All events share the down time t and are spaced 20 ms apart. The first is DOWN, the last
		// UP and any between are MOVE, so two equal points make a tap and three make a stroke. A
		// single point sends DOWN only.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < pagePoints.length; i++) {
			double[] p = v.pdfViewCtrl.convPagePtToScreenPt(pagePoints[i][0], pagePoints[i][1], v.pdfViewCtrl.getCurrentPage());
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pagePoints.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.pdfViewCtrl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, (float) p[0], (float) p[1], 0));
		}
	}

	static void fling(PDFView v, float dx) {
		long t = SystemClock.uptimeMillis();
		// The finger moves dx from the view's centre over 20 ms, half of it by 10 ms. As the tests
		// use it, a negative dx turns to the next page and a positive dx to the previous one.
		float x = v.pdfViewCtrl.getWidth() / 2f, y = v.pdfViewCtrl.getHeight() / 2f;
		v.pdfViewCtrl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.pdfViewCtrl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		v.pdfViewCtrl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	static double[] center(TextExtractor.Word w) {
		// The midpoint of the word's rectangle, in page coordinates.
		return new double[]{(w.rect.getX1() + w.rect.getX2()) / 2, (w.rect.getY1() + w.rect.getY2()) / 2};
	}

	static List<Integer> annotTypes(PDFView v, int page) {
		List<Integer> types = new ArrayList<>();
		// Widgets, the book's pins, are left out; the other types keep page order.
		for (Annot a : v.pdfViewCtrl.getAnnotationsOnPage(page)) if (a.getType() != Annot.e_Widget) types.add(a.getType());
		return types;
	}

	static TextExtractor.Word word(PDFView v, int page, String text) {
		// Returns the first word that starts with the text, so "membrane" matches "membrane.".
		for (TextExtractor.Word w : v.pdfViewCtrl.getWords(page)) if (w.text.startsWith(text)) return w;
		throw new AssertionError(text + " not on page " + page);
	}

	@Test
	public void opensAtLastPageAndMovesPages() throws Exception {
		// With page=-2 the viewer opens at page 4, the book's last.
		String openPdf = app.getLocalServerUrl() + "/rest/openPDF?url=" + Uri.encode(BOOK) + "&page=-2&mode=&urlBack=&pageBack=0&from_related=false";
		PDFView v = open(tapLink(openPdf)).get();
		assertEquals(4, v.pdfViewCtrl.getPageCount());
		assertEquals(4, v.pdfViewCtrl.getCurrentPage());
		// A positive dx goes back one page.
		fling(v, 300);
		assertEquals(3, v.pdfViewCtrl.getCurrentPage());
		fling(v, -300);
		assertEquals(4, v.pdfViewCtrl.getCurrentPage());
		// the home/up button of the action bar
		assertTrue(shadowOf(v).clickMenuItem(android.R.id.home));
		assertFalse(v.isFinishing());
		// the page panel lists the units; the second opens in place of this one
		select(v, PAGES);
		ListView toc = v.findViewById(R.id.toc);
		assertEquals(View.VISIBLE, v.findViewById(R.id.tocPanel).getVisibility());
		// The second row, the next unit, replaces this viewer with a new one.
		toc.performItemClick(null, 1, 1);
		TestSupport.idleMain();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.getStringExtra("pdfUri"), next.getStringExtra("pdfUri").contains("idclase=8"));
		assertTrue(v.isFinishing());
	}

	@Test
	public void whatIsNotABookOpensNoViewerAndAViewerWithoutABookShowsAnError() throws Exception {
		String openPdf = app.getLocalServerUrl() + "/rest/openPDF?url=" + Uri.encode("/useruploads/c11/worksheet.txt") + "&page=1&mode=&urlBack=&pageBack=0&from_related=false";
		// A link to something other than a PDF starts no activity.
		assertNull(tapLink(openPdf));
		// An Intent without the book's extras: the viewer shows a dialog and loads no document.
		PDFView v = Robolectric.buildActivity(PDFView.class, new Intent(app, PDFView.class)).setup().get();
		TestSupport.idleMain();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(v.pdfViewCtrl.getDoc());
	}

	@Test
	public void inkAndHighlightAreUndoneAndRedone() throws Exception {
		PDFView v = openBook().get();
		fling(v, -300);
		assertEquals(2, v.pdfViewCtrl.getCurrentPage());
		select(v, ToolMode.INK_CREATE.getValue());
		drag(v, new double[]{100, 300}, new double[]{150, 340}, new double[]{200, 300});
		select(v, ToolMode.TEXT_HIGHLIGHT.getValue());
		drag(v, center(word(v, 2, "Every")), center(word(v, 2, "membrane")));
		TestSupport.idleMain();
		assertEquals(List.of(Annot.e_Ink, Annot.e_Highlight), annotTypes(v, 2));
		assertTrue(v.toolManager.isDocModified());
		// Undo is enabled after the two edits and disabled once both are undone. Redo then replays
		// them in order until it too is disabled.
		assertTrue(menu(v).findItem(UNDO).isEnabled());
		select(v, UNDO);
		assertEquals(List.of(Annot.e_Ink), annotTypes(v, 2));
		select(v, UNDO);
		assertEquals(List.of(), annotTypes(v, 2));
		assertFalse(menu(v).findItem(UNDO).isEnabled());
		select(v, REDO);
		select(v, REDO);
		assertEquals(List.of(Annot.e_Ink, Annot.e_Highlight), annotTypes(v, 2));
		assertFalse(menu(v).findItem(REDO).isEnabled());
	}

	@Test
	public void annotationsSavedOnStopComeBackAtTheSavedPage() throws Exception {
		ActivityController<PDFView> c = openBook();
		PDFView v = c.get();
		fling(v, -300);
		fling(v, -300);
		select(v, ToolMode.INK_CREATE.getValue());
		drag(v, new double[]{100, 300}, new double[]{150, 340}, new double[]{200, 300});
		// Stopping the viewer saves its state. Reopening the same book then restores page 3 and
		// the ink there.
		c.pause().stop().destroy();
		v = openBook().get();
		assertEquals(3, v.pdfViewCtrl.getCurrentPage());
		assertEquals(List.of(Annot.e_Ink), annotTypes(v, 3));
	}

	@Test
	public void userBookmarkLeadsBackToItsPage() throws Exception {
		PDFView v = openBook().get();
		fling(v, -300);
		fling(v, -300);
		DialogFragment panel = bookmarksPanel(v);
		// The tab's single ImageButton adds a bookmark for the current page 3 and marks the
		// annotations modified.
		find(userBookmarksTab(panel), ImageButton.class).performClick();
		assertTrue(v.toolManager.isAnnotationModified());
		panel.dismiss();
		v.goToPage(1);
		panel = bookmarksPanel(v);
		ListView bookmarks = find(userBookmarksTab(panel), ListView.class);
		assertEquals(1, bookmarks.getCount());
		bookmarks.performItemClick(null, 0, 0);
		TestSupport.idleMain();
		assertEquals(3, v.pdfViewCtrl.getCurrentPage());
		assertFalse(panel.isAdded());
		// a long press renames it, then deletes it
		bookmarks = find(userBookmarksTab(bookmarksPanel(v)), ListView.class);
		editBookmark(bookmarks, "Plants", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Plants", bookmarks.getItemAtPosition(0).toString());
		// An empty title with the neutral button deletes the bookmark.
		editBookmark(bookmarks, "", DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, bookmarks.getCount());
	}

	private static void editBookmark(ListView bookmarks, String title, int button) {
		// A long press on row 0 opens the edit dialog. Its EditText gets the title, then the
		// chosen button is clicked.
		bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(title);
		dialog.getButton(button).performClick();
		TestSupport.idleMain();
	}

	static DialogFragment bookmarksPanel(PDFView v) {
		select(v, BOOKMARKS);
		// Looked up by its tag; the result is null if the panel did not open.
		return (DialogFragment) v.getSupportFragmentManager().findFragmentByTag("bookmarks_dialog");
	}

	/** The view of the panel's user bookmarks tab, the second one. */
	private static View userBookmarksTab(DialogFragment panel) {
		((ViewPager) panel.getView().findViewById(IdRes.viewPager)).setCurrentItem(1);
		TestSupport.idleMain();
		// The tab is searched for only after the pager moves to page 1 and the looper idles, so
		// its fragment exists.
		for (Fragment f : panel.getChildFragmentManager().getFragments()) {
			if (f instanceof UserBookmarkDialogFragment) return f.getView();
		}
		throw new AssertionError("no user bookmarks tab");
	}

	@Test
	public void searchFindsAWordOnItsPage() throws Exception {
		PDFView v = openBook().get();
		select(v, SEARCH);
		SearchToolbar toolbar = v.findViewById(IdRes.search_toolbar);
		SearchResultsView results = v.findViewById(IdRes.search_results_view);
		EditText query = find(toolbar, EditText.class);
		// Typing alone runs the search: the viewer moves to page 4 and selects the match.
		query.setText("chlorophyll");
		assertEquals(4, v.pdfViewCtrl.getCurrentPage());
		assertEquals("chlorophyll", v.pdfViewCtrl.getSelection(4).getAsUnicode().toLowerCase(Locale.ROOT));
		toolbar.getMenu().performIdentifierAction(IdRes.action_show_results, 0);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getCount());
		// Each result row starts with its page number.
		assertTrue(results.getItemAtPosition(0).toString().startsWith("4: "));
	}

	@Test
	public void readsAloudPageByPage() throws Exception {
		// The default locale is made available to the shadow engine before the viewer creates the
		// engine.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		PDFView v = openBook().get();
		fling(v, -300);
		select(v, TTS);
		assertEquals("Every cell has a membrane.", speakOnInit());
		// the engine reports the page read on a thread of its own; the viewer moves on, on its UI
		// thread, and reads the next one
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The viewer's own listener is kept, and a wrapper calls its onDone from a separate
		// thread, as an engine would. The wrapper records the page as soon as that thread ends.
		UtteranceProgressListener reader = shadowOf(tts).getUtteranceProgressListener();
		int[] pageAfterEngine = new int[1];
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override public void onStart(String id) { }
			@Override public void onError(String id) { }
			@Override public void onDone(String id) {
				Thread engine = new Thread(() -> reader.onDone(id));
				engine.start();
				try {
					engine.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				pageAfterEngine[0] = v.pdfViewCtrl.getCurrentPage();
			}
		});
		TestSupport.idleMain();
		// The page is still 2 once the engine's thread has returned. It becomes 3 only after the
		// main looper runs, which shows the move happens on the UI thread.
		assertEquals(2, pageAfterEngine[0]);
		assertEquals(3, v.pdfViewCtrl.getCurrentPage());
		assertEquals("Plants make food from light.", speakOnInit());
		TestSupport.idleMain();
		assertEquals("Leaves hold chlorophyll.", speakOnInit());
		TestSupport.idleMain();
		// After the last page is read, the reader stops.
		assertFalse(v.ttsReader.isReading());
	}

	/** The engine of the last reader is ready: what it was given to say (the unit line and page footer left out). */
	private static String speakOnInit() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Reports a successful init to the last engine created, which makes it speak. The regex
		// then strips a leading "Unit n: Word " and everything from " Biology 1" on.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getLastSpokenText().replaceAll("^Unit \\d: \\w+ | Biology 1.*$", "");
	}

	@Test
	public void pinTapOpensItsResource() throws Exception {
		PDFView v = openBook().get();
		// pin 9001 on the first page: a link to the class page, 32 x 32 at (400, 120) from the top
		drag(v, new double[]{416, 104}, new double[]{416, 104});
		TestSupport.idleMain();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertTrue(started.toString(), String.valueOf(started.getStringExtra("url")).contains("clases2.php?idclase=7&idcurso=11"));
		// the pins panel lists the book's menu pins; a row opens its resource
		select(v, PINS);
		ListView pins = v.findViewById(ViewIds.pinList);
		assertEquals(View.VISIBLE, v.findViewById(ViewIds.pinPanel).getVisibility());
		// The panel lists the book's two menu pins.
		assertEquals(2, pins.getAdapter().getCount());
		shadowOf(pins).performItemClick(0);
		TestSupport.idleMain();
		started = shadowOf(app).getNextStartedActivity();
		assertTrue(String.valueOf(started), String.valueOf(started.getStringExtra("url")).contains("/useruploads/c11/worksheet.txt"));
	}

	@Test
	public void blockedLinkIsNotFollowed() throws Exception {
		PDFView v = openBook().get();
		// The links are added in memory to the first page of the document the viewer has loaded.
		PDDocument doc = v.pdfViewCtrl.getDoc().getPDDocument();
		addLink(doc, new PDRectangle(100, 500, 100, 20), "https://blocked.example.com/page");
		addLink(doc, new PDRectangle(100, 400, 100, 20), "https://open.example.com/page");
		// The host is put on the blocker's list before the taps.
		app.getUrlBlocker().setLists(null, new ArrayList<>(List.of("blocked.example.com")));
		// PDRectangle(100, 500, 100, 20) spans x 100 to 200 and y 500 to 520, so (150, 510) taps
		// inside the blocked link.
		drag(v, new double[]{150, 510}, new double[]{150, 510});
		TestSupport.idleMain();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(v.getString(com.pelvilio.base.R.string.feature_unavailable), ShadowToast.getTextOfLatestToast());
		drag(v, new double[]{150, 410}, new double[]{150, 410});
		TestSupport.idleMain();
		// The allowed link starts an activity whose data is its URI.
		assertEquals(Uri.parse("https://open.example.com/page"), shadowOf(app).getNextStartedActivity().getData());
	}

	private static void addLink(PDDocument doc, PDRectangle rect, String uri) throws Exception {
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(rect);
		PDActionURI action = new PDActionURI();
		action.setURI(uri);
		link.setAction(action);
		doc.getPage(0).getAnnotations().add(link);
		doc.getPage(0).setAnnotations(new ArrayList<>(doc.getPage(0).getAnnotations()));
	}

	@Test
	public void thumbnailsGoToAPageAndACopyIsSavedWithoutProtection() throws Exception {
		PDFView v = open(tapLink(UrlHelper.toServerUrl("/useruploads/books/501.pdf"))).get();
		select(v, THUMBNAILS);
		DialogFragment thumbs = (DialogFragment) v.getSupportFragmentManager().findFragmentByTag("thumbnails_view_dialog");
		AdapterView<?> grid = (AdapterView<?>) thumbs.getView();
		assertEquals(4, grid.getCount());
		grid.performItemClick(null, 2, 2);
		TestSupport.idleMain();
		assertEquals(3, v.pdfViewCtrl.getCurrentPage());
		assertFalse(thumbs.isAdded());
		// the stored copy is protected with the user's key; the one saved to Downloads is not
		assertThrows(Exception.class, () -> PDDocument.load(new File(UrlHelper.toLocalFilePath(v.getPdfUriValue()))).close());
		select(v, SAVE_COPY);
		assertEquals(v.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
		Uri downloads = MediaStore.Files.getContentUri("external");
		long id;
		// Finds the saved copy by its display name, 501.pdf, in the external files collection.
		try (Cursor c = v.getContentResolver().query(downloads, null, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"501.pdf"}, null)) {
			assertTrue(c.moveToFirst());
			id = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
		}
		try (InputStream in = v.getContentResolver().openInputStream(ContentUris.withAppendedId(downloads, id));
			 PDDocument copy = PDDocument.load(in)) {
			// The Downloads copy is unprotected and keeps all 4 pages.
			assertFalse(copy.isEncrypted());
			assertEquals(4, copy.getNumberOfPages());
		}
	}
}
