/*
 * Runs a book's annotation JSON through a real load and save and compares what comes out with what
 * went in. pdf() writes a small PDFBox document and write() writes the JSON, both into the app's
 * tmpFolder. loadAndSave() then loads the annotations and user bookmarks into a PDFDoc, exports
 * them again and saves them next to the input. assertSameAnnotations() is the only judge of the
 * result. The same file names are used in every test, so each call overwrites the files of the
 * last one.
 */
package com.pelvilio.pdfview.pdf.annots;

import static org.junit.Assert.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvilio.TestSupport;
import com.pelvilio.base.common.BlinkApp;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.utils.BookmarkManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The book's annotation file: loaded into the document (AnnotationParser) and saved back (AnnotationJsonSaver). */
@RunWith(RobolectricTestRunner.class)
public class AnnotationJsonTest {

	/**
	 * Page keys are zero-based indexes given as strings, and the JSON uses single quotes, which
	 * org.json's lenient parser reads. Every entry already has alpha and contents, as the saver
	 * writes them, so an exact comparison can pass. StrikeOut gives its rects as four points while
	 * Highlight and Underline give origin and size, so both forms are covered. Fractions such as
	 * 22.35 and 120.25 must come back exactly as written.
	 */
	private static final String ALL_KINDS = "{"
			+ "'0':["
			+ "{'type':'Highlight','color':{'red':1,'green':0.8,'blue':0,'alpha':1},'boundingBox':[72,700,200,20],'lineWidth':1,'contents':'',"
			+ "'rects':{'rects':[{'originX':72,'originY':700,'sizeWidth':200,'sizeHeight':14}]}},"
			+ "{'type':'StrikeOut','color':{'red':1,'green':0,'blue':0,'alpha':1},'boundingBox':[71.5,650,201,22.35],'lineWidth':1,'contents':'',"
			+ "'rects':{'rects':[{'p1':{'x':72,'y':650},'p2':{'x':272,'y':660},'p3':{'x':271.5,'y':672.35},'p4':{'x':71.5,'y':662.35}}]}},"
			+ "{'type':'Underline','color':{'red':0,'green':0.5,'blue':0,'alpha':1},'boundingBox':[72,600,300,30],'lineWidth':1.5,'contents':'',"
			+ "'rects':{'rects':[{'originX':72,'originY':616,'sizeWidth':300,'sizeHeight':14},{'originX':72,'originY':600,'sizeWidth':120.25,'sizeHeight':14}]}},"
			+ "{'type':'FreeText','color':{'red':0,'green':0,'blue':1,'alpha':1},'boundingBox':[100,500,150,40],'lineWidth':0,'contents':'Read twice','FontSize':14}],"
			+ "'1':["
			+ "{'type':'Text','color':{'red':1,'green':1,'blue':0,'alpha':1},'boundingBox':[300,400,20,20],'lineWidth':1,'contents':'See page 1'},"
			+ "{'type':'Ink','color':{'red':0.2,'green':0.4,'blue':0.6,'alpha':1},'boundingBox':[50,50,100,100],'lineWidth':2.5,'contents':'',"
			+ "'lines':[[[60,60],[70,75.25],[80,90]],[[100,100],[120,130]]]}],"
			+ "'bookmarks':{'userBookmarks':[{'title':'Chapter 2','page':2}]}}";

	@After
	public void stopServer() {
		// Stops TestSupport's local server after each test, whether the test passed or failed.
		TestSupport.stopLocalServer();
	}

	@Test
	public void everyKindAndUserBookmarkSurviveLoadAndSave() throws Exception {
		// Two pages with no crop box, so keys '0' and '1' both name existing pages and no offset
		// is applied.
		String pdf = pdf(null);
		String saved = loadAndSave(pdf, write("in.dat", ALL_KINDS));
		// The input carries a bookmarks key, so the saved file must carry one too, or the key-set
		// check fails.
		assertSameAnnotations(new JSONObject(ALL_KINDS), new JSONObject(read(saved)));
		// and what was saved loads and saves again unchanged
		assertSameAnnotations(new JSONObject(read(saved)), new JSONObject(read(loadAndSave(pdf, saved))));
	}

	@Test
	public void unloadableAnnotationsAreKept_cropBoxOffsetApplied() throws Exception {
		// Both pages get a crop box whose origin is (10, 20); this offset moves the Ink entry.
		String pdf = pdf(new PDRectangle(10, 20, 500, 700));
		// Only the Ink entry can be loaded: the Highlight has no colour or rects, and the last
		// entry has no type at all.
		String in = write("crop.dat", "{'0':["
				+ "{'type':'Ink','color':{'red':0,'green':0,'blue':0},'boundingBox':[5,5,30,30],'lineWidth':1,'cropboxApply':true,'lines':[[[5,5],[25,30]]]},"
				+ "{'type':'Highlight','boundingBox':[5,5,30,30]},"
				+ "{'color':{'red':0,'green':0,'blue':0},'boundingBox':[1,1,1,1]}]}");

		JSONObject saved = new JSONObject(read(loadAndSave(pdf, in)));

		// The two entries that could not be loaded come back exactly as written. The Ink entry is
		// shifted by the crop origin: bounding box 5,5 becomes 15,25, the points [5,5] and [25,30]
		// become [15,25] and [35,50], and the size 30,30 stays. Its cropboxApply flag is dropped,
		// and alpha 1 and an empty contents are added. An empty userBookmarks list is written even
		// though the input had no bookmarks.
		assertSameAnnotations(new JSONObject("{'0':["
				+ "{'type':'Highlight','boundingBox':[5,5,30,30]},"
				+ "{'color':{'red':0,'green':0,'blue':0},'boundingBox':[1,1,1,1]},"
				+ "{'type':'Ink','color':{'red':0,'green':0,'blue':0,'alpha':1},'boundingBox':[15,25,30,30],'lineWidth':1,'contents':'','lines':[[[15,25],[35,50]]]}],"
				+ "'bookmarks':{'userBookmarks':[]}}"), saved);
	}

	/** As PDFView does: load the annotations and bookmarks into the document, then save them. */
	private static String loadAndSave(String pdf, String annotPath) throws Exception {
		PDFDoc doc = new PDFDoc(pdf);
		// The returned object holds the entries the parser could not load; they are handed to the
		// saver unchanged, which is how the second test's unloadable entries survive.
		JSONObject notLoaded = AnnotationParser.loadAnnotations(annotPath, doc);
		// The bookmark import takes a view control rather than a document, so one is made and
		// given the document before bookmarks are imported.
		PDFViewCtrl ctrl = new PDFViewCtrl(RuntimeEnvironment.getApplication(), null);
		ctrl.setDoc(doc);
		BookmarkManager.importPdfBookmarks(ctrl, AnnotationParser.loadBookmarks(annotPath));
		String out = annotPath + ".saved";
		// The export reads the bookmarks back from the document, so they pass through the same
		// round trip as the annotations.
		AnnotationJsonSaver.save(doc, out, notLoaded, BookmarkManager.exportPdfBookmarks(doc));
		// The document is closed only after the save, because the saver still reads annotations
		// from it.
		doc.close();
		return out;
	}

	/** Same keys; each page's annotations equal as a set (the load pushes each to the front). */
	private static void assertSameAnnotations(JSONObject expected, JSONObject actual) {
		// Both sides are reparsed with Gson. JsonObject equality and hashing ignore key order, so
		// annotations can be compared as members of a hash set.
		JsonObject e = JsonParser.parseString(expected.toString()).getAsJsonObject();
		JsonObject a = JsonParser.parseString(actual.toString()).getAsJsonObject();
		// A missing or extra page key, or a missing bookmarks key, fails here before any content
		// is compared.
		assertEquals(e.keySet(), a.keySet());
		for (String key : e.keySet()) {
			if (key.equals("bookmarks")) {
				// Bookmarks are compared exactly, including their order.
				assertEquals(e.get(key), a.get(key));
			} else {
				// The count is checked separately because a set drops duplicates; two equal
				// annotations on a page would otherwise match a single one.
				assertEquals(key, e.getAsJsonArray(key).size(), a.getAsJsonArray(key).size());
				assertEquals(key, set(e, key), set(a, key));
			}
		}
	}

	private static Set<JsonElement> set(JsonObject o, String key) {
		Set<JsonElement> s = new HashSet<>();
		o.getAsJsonArray(key).forEach(s::add);
		return s;
	}

	private static String pdf(PDRectangle cropBox) throws Exception {
		// Always the same file, so the second test's cropped PDF replaces the first test's.
		File f = new File(BlinkApp.getInstance().tmpFolder, "annots.pdf");
		try (PDDocument doc = new PDDocument()) {
			// Two pages, each of PDFBox's default size; the crop box, when given, is set on both.
			for (int i = 0; i < 2; i++) {
				PDPage page = new PDPage();
				if (cropBox != null) page.setCropBox(cropBox);
				doc.addPage(page);
			}
			doc.save(f);
		}
		return f.getPath();
	}

	private static String write(String name, String json) throws Exception {
		File f = new File(BlinkApp.getInstance().tmpFolder, name);
		// Creates the file or overwrites it, so a leftover file from an earlier test never leaks
		// into this one.
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
