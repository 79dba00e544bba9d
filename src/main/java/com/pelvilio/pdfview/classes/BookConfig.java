package com.pelvilio.pdfview.classes;

import com.pelvilio.base.classes.PinLoader;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.Pin;
import com.pelvilio.pdfview.helpers.PdfDownloadHelper;
import com.pelvilio.pdfview.structs.BookEntry;
import com.pelvilio.pdfview.structs.PageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book settings read from the JSON config; a missing required key makes the constructor throw.
 */
public class BookConfig extends PinLoader {

	public boolean startsOnRightPage;
	public boolean singlePageMode;
	public boolean onlyActiveResources;
	public String onlinePath;
	public String offlinePath;

	//Pines
	private String iconsLibrary;
	private String pinIconsPath;
	private double offsetX;
	private double offsetY;
	private double pageWidth;
	private double pageHeight;

	// Index (table of contents)
	public List index;
	private BookEntry nextTopic;
	private BookEntry previousTopic = null;

	// Related pages
	private HashMap relatedPages = new HashMap();

	// Empty overlay
	private String emptyOverlayUrl = null;

	private boolean activateTimer = false;
	private boolean canNavigate = false;

	private boolean dictionaryEnabled;
	private boolean outlineDisabled;
	private boolean bookmarksEnabled;
	private boolean gamificationEnabled;
	private boolean accessibilitySupport;

	/*
	 Initialize the configuration
	 */
	public BookConfig(String jsonString) throws Exception {
		super(jsonString);

		DebugLog.debug("LD JSON:"+json.toString());

		// Required and must be an int; 1 means true, any other value false.
		this.startsOnRightPage = json.getInt("startsOnRightPage") == 1 ? true : false;
		// Only the exact value "single" turns on single page mode.
		this.singlePageMode = (json.has("pageMode") && json.getString("pageMode").equals("single")) ? true : false;

		onlyActiveResources = json.has("shouldShowOnlyActiveResourcesInDigitalBook") && json.getBoolean("shouldShowOnlyActiveResourcesInDigitalBook");

		dictionaryEnabled = json.has("enableDictionary") && json.getInt("enableDictionary")==1;

		activateTimer = json.has("activateTimerTool") && json.getInt("activateTimerTool") == 1;
		canNavigate = json.has("canNavigateDigitalBooks") && json.getBoolean("canNavigateDigitalBooks");

		// The outline stays off when enabledOutline is absent or false.
		outlineDisabled = !(json.has("enabledOutline") && json.getBoolean("enabledOutline"));

		// Bookmarks default to on when the key is absent.
		bookmarksEnabled = !json.has("enabledBookmarks") || json.getBoolean("enabledBookmarks");

		gamificationEnabled = json.has("enabledGamificationScore") && json.getBoolean("enabledGamificationScore");

		// A missing or non-numeric value counts as 0.
		accessibilitySupport = json.optInt("PDFWithAccessibilitySupport", 0) == 1;


		// pdfUrlOnline, pdfUrlOffline and indice are required; a missing one aborts construction.
		loadOnlinePath();
		loadOfflinePath();
		parseIndex();
		parseRelatedPages();
		parseEmptyOverlay();
	}

	/*
	 Parse the offline path of the PDF
	 */
	private void loadOfflinePath() throws JSONException {
		offlinePath = UrlHelper.toLocalFilePath(json.getString("pdfUrlOffline"));
	}

	/*
	 Parse the online path of the PDF
	 */
	private void loadOnlinePath() throws JSONException {
		onlinePath = PdfDownloadHelper.buildDownloadUrl(json.getString("pdfUrlOnline"), true);
	}

	/*
	 Read the index from the configuration
	 */
	@SneakyThrows
	private void parseIndex() {
		// Parse index
		this.index = new ArrayList();
		// @SneakyThrows lets a JSONException reach the constructor's caller without a checked
		// declaration.
		JSONArray list = json.getJSONArray("indice");

		for (int i=0; i<list.length(); i++)
			index.add(new BookEntry(list.getJSONObject(i)));

		this.setAdjacentTopics();
	}

	/*
	 Set the topics around the active entry of the index
	 */
	private void setAdjacentTopics() {
		// previousTopic becomes the entry before the active one and nextTopic the entry after
		// it; either is null at the ends of the index. Example: active at 2 of 5 gives entries 1
		// and 3. With no active entry both keep their earlier values and an error is logged.
		int i=-1;

		for (Object topic : index) {
			if (((BookEntry) topic).active) {
				i = index.indexOf(topic);
				break;
			}
		}

		if (i==-1) {
			DebugLog.error("Setting current tema from indice");
			return;
		}

		int previousIndex = i-1;
		int nextIndex = i+1;

		// Assign values
		this.previousTopic = null;
		this.nextTopic = null;

		if (previousIndex!=-1)
			this.previousTopic = (BookEntry) index.get(previousIndex);
		if (nextIndex!=index.size())
			this.nextTopic = (BookEntry) this.index.get(nextIndex);
	}

	public boolean isGamificationEnabled() {
		return gamificationEnabled;
	}

	public boolean isOutlineDisabled() {
		return outlineDisabled;
	}

	public boolean isDictionaryEnabled() {
		return dictionaryEnabled;
	}

	public boolean hasEmptyOverlay() {
		return emptyOverlayUrl != null;
	}

	/*
	Return a Pin built from its JSON.
	*/
	@Override
	protected Pin parsePin(JSONObject obj) throws JSONException {
		// Uses the dimensions, offsets and icon settings that parsePins stores before calling
		// super.parsePins.
		return new Pin(obj, pageWidth, pageHeight, offsetX, offsetY, courseId, iconsLibrary, pinIconsPath, subtitles);
	}

	/*
	 Add pins to the configuration
	 */
	@Override
	protected void parsePins() throws JSONException {

		// Parse page dimension
		pageWidth = json.getDouble("pageWidth");
		pageHeight = json.getDouble("pageHeight");

		// Offset
		offsetX = json.has("offsetX") ? json.getDouble("offsetX") : 0;
		// Offsets default to 0 and icon settings to null; pageWidth and pageHeight are required.
		offsetY = json.has("offsetY") ? json.getDouble("offsetY") : 0;

		//Icons library
		iconsLibrary = json.has("iconslibrary") ? json.getString("iconslibrary") : null;
		pinIconsPath = json.has("pinIconsPath") ? json.getString("pinIconsPath") : null;

		// Call the original method
		super.parsePins();
	}

	public void downloadResources(ProgressNotifier callback) throws Exception {

		 // Download PDF
		PdfDownloadHelper.downloadPdf(onlinePath, offlinePath, callback);
	}

	public boolean isOfflineFileAvailable() {
		return new File(offlinePath).exists();
	}

	public boolean canNavigate() {
		return canNavigate;
	}

	public String getEmptyOverlayUrl() {
		return emptyOverlayUrl;
	}

	public BookEntry getNextTopic() {
		return nextTopic;
	}

	@SuppressWarnings("unchecked")
	public HashSet getPinnedPages(String pdfPath) {
		HashSet pinned_pages = new HashSet();

		// Collects pages of pins on the given PDF; pages of 0 or less are skipped.
		for (Pin pin : (List<Pin>) pins)
			if (pin.page > 0 && pin.url.equals(pdfPath))
				pinned_pages.add(pin.page);

		return pinned_pages;
	}

	public BookEntry getPreviousTopic() {
		return previousTopic;
	}

	public HashMap getRelatedPages() {
		return relatedPages;
	}

	public int relativePage(BookEntry topic, int pdfpage) {
		// Example: offset 10 and PDF page 14 give relative page 4.
		return pdfpage - topic.offset;
	}

	/**
	 * Walks the index with a running page count; an entry with a positive offset restarts the
	 * count there. Returns the first entry ending on or after pagina, or null past the end.
	 * Example: numPages 5 and 8, both offset 0: page 7 selects the second entry and writes offset
	 * 5 into it, so it counts as having its own page afterwards.
	 */
	public BookEntry findTopicForPage(int pagina) {

		int offset = 0;

		BookEntry tema_selected = null;
		for (Object oTema : index) {
			BookEntry tema = (BookEntry)oTema;

			if (hasOwnPage(tema))
				offset = tema.offset;

			offset += tema.numPages;

			// Tema ends after this page number
			if ((pagina<=(hasOwnPage(tema)?tema.numPages + tema.offset:offset))) {
				tema_selected = tema;
				tema.offset = hasOwnPage(tema) ? tema.offset : offset - tema.numPages;
				break;
			}
		}

		return tema_selected;
	}

	public boolean hasOwnPage(BookEntry tema) {
		// An offset of 0 means the start is derived from the entries before it.
		return tema.offset > 0;
	}

	public boolean isAccessible() {
		return accessibilitySupport;
	}

	/*
	 Parse empty overlay url
	 */
	@SneakyThrows
	protected void parseEmptyOverlay() {
		// Stays null when the key is absent, so hasEmptyOverlay returns false.
		if (json.has("urlEmptyOverlay"))
			emptyOverlayUrl = json.getString("urlEmptyOverlay");
	}

	/*
	 Read the related pages table from the configuration
	*/
	@SneakyThrows
	protected void parseRelatedPages() {

		// Read from config file 'related_pages' field
		if(json.has("related_pages")) {

			// Without related_pages the map stays empty.
			JSONArray pages = json.getJSONArray("related_pages");
			Integer id;

			DebugLog.verbose("RELATED PAGES:");
			DebugLog.verbose(pages.toString());

			for(int i = 0; i < pages.length(); i++) {
				JSONArray page_data = pages.getJSONArray(i);

				// Keyed by the first element of each row; on duplicate ids the first row wins.
				id = new Integer(page_data.getInt(0));
				if(!relatedPages.containsKey(id)) {
					relatedPages.put(id, new PageInfo(page_data));
				}
			}
		}
	}

	public boolean isTimerEnabled(){

		return activateTimer;
	}

	public boolean isBookmarksEnabled() {
		return bookmarksEnabled;
	}
}
