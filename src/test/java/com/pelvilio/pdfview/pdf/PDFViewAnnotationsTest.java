/*
 * Drives the viewer's annotation tools on book 501 through the options menu and the synthetic
 * touches from PDFViewTest, then reads the annotations back from pdfViewCtrl. Widgets are the
 * book's pins, so annotTypes filters them out and only user-made annotations are compared. Before
 * the step under test, the tests clear toolManager's modified flag so that isDocModified
 * afterwards proves that step changed the document.
 */
package com.pelvilio.pdfview.pdf;

import static com.pelvilio.TestSupport.find;
import static com.pelvilio.pdfview.pdf.PDFViewTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvilio.TestSupport;
import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.R;
import com.pelvilio.pdfview.pdf.ui.AnnotationListFragment;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.tools.ToolManager.ToolMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The viewer's annotation jobs on book 501: eraser, sticky note and free text, the annotation list and "remove all". */
@RunWith(RobolectricTestRunner.class)
public class PDFViewAnnotationsTest {

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Test
	public void eraserRemovesTheInkItPassesOver() throws Exception {
		PDFView v = openBook().get();
		select(v, ToolMode.INK_CREATE.getValue());
		drag(v, new double[]{100, 300}, new double[]{150, 340}, new double[]{200, 300});
		// Cleared after drawing, so the later isDocModified check reflects only the eraser's
		// change.
		v.toolManager.setDocModified(false);
		select(v, ToolMode.INK_ERASER.getValue());
		// A stroke along y=500, far from the ink drawn between y=300 and 340, must erase nothing.
		drag(v, new double[]{100, 500}, new double[]{200, 500});
		assertEquals(List.of(Annot.e_Ink), annotTypes(v, 1));
		// This stroke dips to (150, 345), just above the ink's apex at (150, 340), and the ink
		// must go.
		drag(v, new double[]{140, 360}, new double[]{150, 345}, new double[]{160, 360});
		assertEquals(List.of(), annotTypes(v, 1));
		assertTrue(v.toolManager.isDocModified());
		// The eraser stays the active tool after erasing, whereas the note tools fall back to PAN.
		assertEquals(ToolMode.INK_ERASER, v.toolManager.getTool().getToolMode());
	}

	@Test
	public void stickyNoteAndFreeTextAreTypedInAtTheTap() throws Exception {
		PDFView v = openBook().get();
		assertFalse(v.toolManager.isDocModified());
		note(v, ToolMode.TEXT_ANNOT_CREATE, 100, 300, "Check this");
		note(v, ToolMode.TEXT_CREATE, 100, 500, "Cells");
		List<Annot> annots = v.pdfViewCtrl.getAnnotationsOnPage(1);
		// With widgets removed, indexes line up with annotTypes: 0 is the sticky note, 1 its popup
		// and 2 the free text.
		annots.removeIf(a -> a.getType() == Annot.e_Widget);
		assertEquals(List.of(Annot.e_Text, Annot.e_Popup, Annot.e_FreeText), annotTypes(v, 1));
		assertEquals("Check this", annots.get(0).getContents());
		assertEquals("Cells", annots.get(2).getContents());
		// The free text box covers (110, 495), a point beside the tap at (100, 500), which shows
		// it is placed at the tap.
		assertTrue(annots.get(2).getRect().contains(110, 495));
		assertTrue(v.toolManager.isDocModified());
	}

	/** Picks the tool, taps the page point and types the text into the tool's dialog; the item is then unselected. */
	private static void note(PDFView v, ToolMode mode, double x, double y, String text) {
		// The colour filter of an icon whose tool is not active. The selected tool's icon must
		// differ from it until the note is done.
		PorterDuffColorFilter enabled = new PorterDuffColorFilter(ContextCompat.getColor(v, R.color.icon_enabled), PorterDuff.Mode.MULTIPLY);
		select(v, mode.getValue());
		assertNotEquals(enabled, menu(v).findItem(mode.getValue()).getIcon().getColorFilter());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a pause, so that the tap is no double tap
		// A down and an up at the same point make a tap.
		drag(v, new double[]{x, y}, new double[]{x, y});
		TestSupport.idleMain();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		// After the dialog's positive button, the tool returns to PAN. The icon's filter is
		// awaited because it may change later on the main thread.
		assertEquals(ToolMode.PAN, v.toolManager.getTool().getToolMode());
		TestSupport.await(() -> enabled.equals(menu(v).findItem(mode.getValue()).getIcon().getColorFilter()));
	}

	@Test
	public void annotationListJumpsToAnnotationsAndRemoveAllKeepsPins() throws Exception {
		ActivityController<PDFView> c = openBook();
		PDFView v = c.get();
		// Page 1's widget annotations, the pins, exist before any editing. They are counted so
		// that remove all can be checked against them.
		int pins = v.pdfViewCtrl.getAnnotationsOnPage(1).size();
		assertTrue(pins > 0);
		// A leftward fling turns from page 1 to page 2, where the highlight and the ink are made.
		fling(v, -300);
		select(v, ToolMode.TEXT_HIGHLIGHT.getValue());
		drag(v, center(word(v, 2, "Every")), center(word(v, 2, "membrane")));
		select(v, ToolMode.INK_CREATE.getValue());
		drag(v, new double[]{100, 300}, new double[]{150, 340}, new double[]{200, 300});
		v.goToPage(1);
		DialogFragment panel = bookmarksPanel(v);
		RecyclerView list = annotationList(panel);
		// Two rows: the highlight, which shows the text it covers, and the ink, which has no text,
		// so its content view is gone.
		assertEquals(2, list.getChildCount());
		assertEquals("Every cell has a membrane.", ((TextView) list.getChildAt(0).findViewById(IdRes.contentText)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(IdRes.contentText).getVisibility());
		// Tapping the ink row moves the viewer to page 2 and dismisses the panel.
		list.getChildAt(1).performClick();
		TestSupport.idleMain();
		assertEquals(2, v.pdfViewCtrl.getCurrentPage());
		assertFalse(panel.isAdded());
		// remove all: the pins (widgets) stay
		v.toolManager.setDocModified(false);
		panel = bookmarksPanel(v);
		panel.getView().findViewById(IdRes.removeAllButton).performClick();
		TestSupport.idleMain();
		// Page 2 loses both annotations while page 1 keeps all its widgets.
		assertEquals(List.of(), annotTypes(v, 2));
		assertEquals(pins, v.pdfViewCtrl.getAnnotationsOnPage(1).size());
		assertTrue(v.toolManager.isDocModified());
		assertFalse(panel.isAdded());
		// the viewer recreated (a change of system settings) with the panel open closes the panel it
		// cannot fill and opens it again on request
		bookmarksPanel(v);
		c.recreate();
		// The recreated viewer is a new instance, so the wait and the checks go through c.get()
		// rather than v.
		TestSupport.await(() -> c.get().pdfViewCtrl.getDoc() != null && menu(c.get()) != null);
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("bookmarks_dialog"));
		assertNotNull(annotationList(bookmarksPanel(c.get())));
	}

	/** The rows of the panel's first tab, laid out. */
	private static RecyclerView annotationList(DialogFragment panel) {
		// Finds the annotation list among the panel's child fragments. Without the measure and
		// layout pass at 800 x 1200, the RecyclerView has no child rows to count or click.
		for (Fragment f : panel.getChildFragmentManager().getFragments()) {
			if (!(f instanceof AnnotationListFragment)) continue;
			RecyclerView list = f.getView().findViewById(IdRes.annotationRecyclerView);
			list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 800, 1200);
			return list;
		}
		throw new AssertionError("no annotation list tab");
	}
}
