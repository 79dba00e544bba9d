/*
 * Drives a Webview2Activity's toolbar through the REST "setButton" command, as a page would send
 * it, and checks the views that result. Each button appears as a TextView tagged with its JSON id;
 * a click evaluates its "action" script in the page, and "visible" controls the view's visibility.
 * A long press on an ink tool opens a colour dialog whose choice is passed to the page function
 * named in "color". The "tool-resources" button opens the pin panel, filled from the class's pins,
 * and picking an image pin closes the panel and shows a preview. The last test builds a PinLoader
 * on a worker thread to show that loading works away from the main thread.
 */
package com.pelvilio.base.classes;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.ViewIds;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.pines.PinItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tool buttons a page sets in the window's toolbar, and the book's pins panel ("tool-resources"). */
@RunWith(RobolectricTestRunner.class)
public class PinViewControllerTest {

	/**
	 * Address of the app's REST commands, which the window handles when navigated to.
	 */
	private static final String REST = "http://127.0.0.1:53456/rest/";

	private BlinkApp app;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
	}

	private static void setButton(Webview2Activity a, String json) {
		// Uri.encode keeps the JSON's quotes and braces intact inside the query string.
		navigate(a, REST + "setButton?button=" + Uri.encode(json));
	}

	@Test
	public void toolButtonRunsItsActionAndFollowsThePage() {
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		LinearLayout toolbar = a.findViewById(IdRes.TOOLBAR_LAYOUT);
		setButton(a, "{\"id\":\"tool-notes\",\"title\":\"Notes\",\"enabled\":true,\"visible\":true,\"action\":\"notes.open()\"}");
		// Buttons are found by tag, which is the "id" given in the JSON.
		TextView button = toolbar.findViewWithTag("tool-notes");
		assertEquals("Notes", button.getText().toString());
		button.performClick();
		assertEquals("notes.open()", shadowOf(webView(a)).getLastEvaluatedJavascript());

		setButton(a, "{\"id\":\"tool-notes\",\"title\":\"Notes\",\"enabled\":true,\"visible\":false,\"action\":\"notes.open()\"}");
		// Hiding keeps the same view in the toolbar, still its only child, and sets it to GONE
		// instead of removing it.
		assertEquals(1, toolbar.getChildCount());
		assertEquals(View.GONE, button.getVisibility());

		// a long press on an ink tool opens the colour picker, whose colour goes to the page
		setButton(a, "{\"id\":\"boton_subrayador\",\"title\":\"Highlighter\",\"enabled\":true,\"visible\":true,\"active\":true,"
				+ "\"action\":\"tools.highlight()\",\"color\":\"tools.setColor\"}");
		toolbar.findViewWithTag("boton_subrayador").performLongClick();
		// Confirming the picker without choosing sends the default colour, which should arrive as
		// an argument to the function named in "color".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		assertEquals("tools.setColor('#000000')", shadowOf(webView(a)).getLastEvaluatedJavascript());
	}

	@Test
	public void resourcesPanelListsTheBooksPinsAndOpensAnImage() {
		// Class 7 of course 11, whose pins are listed below.
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/coursePlayer/clases2_idclase_7_idcurso_11.htm?idclase=7&idcurso=11");
		setButton(a, "{\"id\":\"tool-resources\",\"title\":\"Resources\",\"enabled\":true,\"visible\":true}");
		View panel = a.findViewById(ViewIds.pinPanel);
		assertEquals(View.GONE, panel.getVisibility());
		((LinearLayout) a.findViewById(IdRes.TOOLBAR_LAYOUT)).findViewWithTag("tool-resources").performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		ListView list = a.findViewById(ViewIds.pinList);
		// The book has two pins: a worksheet, then an image.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Worksheet", ((PinItem) list.getAdapter().getItem(0)).title);
		PinItem leaf = (PinItem) list.getAdapter().getItem(1);
		assertEquals("Leaf picture", leaf.title);

		// Clicking the image pin should close the panel and load the preview.
		shadowOf(list).performItemClick(1);
		assertEquals(View.GONE, panel.getVisibility());
		// The preview becomes visible only after its load finishes, so await it rather than
		// checking at once.
		TestSupport.await(() -> a.findViewById(IdRes.previewContainer).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) a.findViewById(IdRes.previewImage)).getDrawable());
	}

	@Test
	public void bookPinsLoadOffTheMainThreadToo() throws Exception {
		String url = UrlHelper.resolvePdfJsonUrl("11", "7");
		PinLoader[] loader = {null};
		Exception[] error = {null};
		// The checked exception is kept in an array because the lambda cannot throw it; it is
		// checked after join.
		Thread worker = new Thread(() -> {
			try {
				loader[0] = new PinLoader(url);
			} catch (Exception e) {
				error[0] = e;
			}
		});
		worker.start();
		worker.join();
		assertNull(error[0]);
		assertEquals(2, loader[0].displayPins.size());
	}
}
