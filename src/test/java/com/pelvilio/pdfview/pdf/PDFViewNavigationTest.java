/*
 * Exercises moving between books and pages: related-page links and their back item, the next-topic
 * button, the presentation mode on phones and tablets, the outline tab and the colour mode. setUp
 * enables canNavigateDigitalBooks in book 501's platform data before any viewer opens. It also
 * clears DisplayHelper's cached tablet flag, so each test's screen qualifiers decide it afresh. A
 * move to another book shows up as an Intent started on the app, whose pdfUri names the class. The
 * test then opens the next viewer from that Intent through PDFViewTest.open.
 */
package com.pelvilio.pdfview.pdf;

import static com.pelvilio.pdfview.pdf.PDFViewTest.menu;
import static com.pelvilio.pdfview.pdf.PDFViewTest.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.pelvilio.TestSupport;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.R;
import com.soldebex.pdf.PDFViewCtrl.PagePresentationMode;
import com.soldebex.pdf.PDFViewCtrl.PageViewMode;
import com.soldebex.pdf.controls.OutlineDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Moving between books and pages in the viewer, its page modes and its colour mode, on book 501. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewNavigationTest {
	/** PDFView's menu item ids; NIGHT_MODE is the item that sets the colour mode. */
	static final int PRESENTATION = -3, RELATED = -4, BACK = -8, NIGHT_MODE = -12;

	BlinkApp app;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		// Written into the platform's book data before the viewer in each test fetches it.
		TestSupport.platform().book("501").addProperty("canNavigateDigitalBooks", true);
		app = BlinkApp.getInstance();
		// DisplayHelper keeps its tablet flag for the process; each test here counts its own screen.
		Field tablet = DisplayHelper.class.getDeclaredField("tabletCache");
		tablet.setAccessible(true);
		// Setting the static cache to null makes DisplayHelper count the screen again on its next
		// use.
		tablet.set(null, null);
	}

	@Test
	public void relatedPageBackLinkAndNextTopic() throws Exception {
		PDFView v = PDFViewTest.openBook().get();
		v.goToPage(2);
		// page 2 of unit 7 is related to page 3 of unit 8's book, which opens in place of this one
		select(v, RELATED);
		Intent related = shadowOf(app).getNextStartedActivity();
		// The other book opens in a new viewer and this one finishes, so the test follows the
		// started Intent from here on.
		assertTrue(related.getStringExtra("pdfUri"), related.getStringExtra("pdfUri").contains("idclase=8"));
		assertTrue(v.isFinishing());
		PDFView other = PDFViewTest.open(related).get();
		// The new viewer starts at the related page, 3, and offers a way back.
		assertEquals(3, other.pdfViewCtrl.getCurrentPage());
		assertTrue(menu(other).findItem(BACK).isVisible());
		// its back item opens unit 7's book again at the page left
		select(other, BACK);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertTrue(back.getStringExtra("pdfUri"), back.getStringExtra("pdfUri").contains("idclase=7"));
		v = PDFViewTest.open(back).get();
		assertEquals(2, v.pdfViewCtrl.getCurrentPage());
		// Returning to the original book does not count as a related jump, so back is hidden
		// again.
		assertFalse(menu(v).findItem(BACK).isVisible());
		// page 4 is related to page 1 of this same book: the viewer moves in place, and back again
		v.goToPage(4);
		select(v, RELATED);
		// Within the same book no Intent is started: the page changes in place to 1 and back
		// becomes visible.
		assertEquals(1, v.pdfViewCtrl.getCurrentPage());
		assertTrue(menu(v).findItem(BACK).isVisible());
		select(v, BACK);
		assertEquals(4, v.pdfViewCtrl.getCurrentPage());
		assertFalse(v.isFinishing());
		// A null next activity proves that neither move left this viewer.
		assertNull(shadowOf(app).getNextStartedActivity());
		// the back item hides once the reader turns away from the related page
		select(v, RELATED);
		// Flinging from the related page 1 on to page 2 hides the back item.
		PDFViewTest.fling(v, -300);
		assertFalse(menu(v).findItem(BACK).isVisible());
		v.goToPage(4);
		// on the last page, the next topic button opens unit 8 at its first page
		View next = v.findViewById(R.id.nextButton);
		assertEquals(View.VISIBLE, next.getVisibility());
		// Page 4 of 4 is the last page, so next shows while previous stays invisible.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.previousButton).getVisibility());
		next.performClick();
		TestSupport.idleMain();
		Intent topic = shadowOf(app).getNextStartedActivity();
		assertTrue(topic.getStringExtra("pdfUri"), topic.getStringExtra("pdfUri").contains("idclase=8"));
		// The next unit opens at page 1; the default of 0 would mean the extra was missing.
		assertEquals(1, topic.getIntExtra("pdfPage", 0));
	}

	@Test
	public void presentationModeTogglesOnAPhone() throws Exception {
		PDFView v = PDFViewTest.openBook().get();
		assertEquals(PagePresentationMode.SINGLE, v.pdfViewCtrl.getPagePresentationMode());
		// On a phone the item toggles between single pages and continuous pages, and continuous
		// also fits the width.
		select(v, PRESENTATION);
		assertEquals(PagePresentationMode.SINGLE_CONT, v.pdfViewCtrl.getPagePresentationMode());
		assertEquals(PageViewMode.FIT_WIDTH, v.pdfViewCtrl.getPageViewMode());
		select(v, PRESENTATION);
		assertEquals(PagePresentationMode.SINGLE, v.pdfViewCtrl.getPagePresentationMode());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp") // a screen of over 9 inches: a tablet, with the book's own landscape mode
	public void aTabletHasNoPresentationItemAndTurnsToTheBooksLandscapeMode() throws Exception {
		ActivityController<PDFView> c = PDFViewTest.openBook();
		PDFView v = c.get();
		assertNull(menu(v).findItem(PRESENTATION));
		// turned to landscape, the book's mode: facing pages, as it does not start on a right page
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		TestSupport.idleMain();
		assertEquals(PagePresentationMode.FACING, v.pdfViewCtrl.getPagePresentationMode());
		// Facing mode starts with page 1 on the left, so pages 1 and 2 show together.
		assertArrayEquals(new int[]{1, 2}, v.pdfViewCtrl.getVisiblePages());
	}

	@Test
	public void outlineGoesToAUnitAndNightModeInvertsThePage() throws Exception {
		PDFView v = PDFViewTest.openBook().get();
		DialogFragment panel = PDFViewTest.bookmarksPanel(v);
		// the third tab: the outline of the book's PDF, one entry per unit
		((ViewPager) panel.getView().findViewById(IdRes.viewPager)).setCurrentItem(2);
		TestSupport.idleMain();
		ListView outline = null;
		for (Fragment f : panel.getChildFragmentManager().getFragments()) {
			// The outline tab's view is the ListView itself, so the last OutlineDialogFragment
			// found supplies it.
			if (f instanceof OutlineDialogFragment) outline = (ListView) f.getView();
		}
		assertEquals(2, outline.getCount());
		assertEquals("Unit 2: Plants", outline.getItemAtPosition(1));
		// The second entry, Unit 2, leads to page 3 and closes the panel.
		outline.performItemClick(null, 1, 1);
		TestSupport.idleMain();
		assertEquals(3, v.pdfViewCtrl.getCurrentPage());
		assertFalse(panel.isAdded());
		// the colour mode item: night mode draws the white page dark, a second tap draws it white again
		assertEquals(Color.WHITE, v.pdfViewCtrl.renderPage(3, 0.1f).getPixel(0, 0));
		select(v, NIGHT_MODE);
		assertEquals(Color.BLACK, v.pdfViewCtrl.renderPage(3, 0.1f).getPixel(0, 0));
		select(v, NIGHT_MODE);
		assertEquals(Color.WHITE, v.pdfViewCtrl.renderPage(3, 0.1f).getPixel(0, 0));
		// a book whose JSON does not enable the outline has no outline tab
		TestSupport.platform().book("501").remove("enabledOutline");
		panel = PDFViewTest.bookmarksPanel(PDFViewTest.openBook().get());
		assertEquals(2, ((TabLayout) panel.getView().findViewById(IdRes.tabLayout)).getTabCount());
	}
}
