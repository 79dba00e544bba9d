/*
 * Runs the per-package downloads through the REST commands of the main screen's WebViewClient and
 * reads the results back from /rest/status. Set-up signs in with ample free space and opens
 * Webview1Activity, whose current WebView carries that client. A package can be downloaded, which
 * sends a diff request for it, and then uninstalled. Pausing must survive a rebuild of the sync
 * services and screen, and only "continue" resumes it. Handler messages that name a package not in
 * the list must leave the status empty.
 */
package com.pelvilio.base.classes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvilio.TestSupport;
import com.pelvilio.base.activity.Webview1Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.webview.WebViewTabs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDownloadManagerTest {

	private static final String COURSE_PAGE = "/coursePlayer/curso2_idcurso_11.htm";
	/**
	 * Diff requests go to this path; their queries show which package was asked for.
	 */
	private static final String DIFF = "/LMS/downloaderPlus.php";

	private PlatformServer platform;
	private BlinkApp app;
	private WebView page;

	@Before
	public void signIn() throws Exception {
		TestSupport.freshSyncServices();
		platform = TestSupport.platform();
		TestSupport.setOnline(true);
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		app = BlinkApp.getInstance();
		// Enough free space for the downloads to start.
		ShadowStatFs.registerStats(app.baseFolder, 100000, 100000, 100000);
		openMainScreen();
	}

	private void openMainScreen() {
		// Building the screen registers its WebView as WebViewTabs' current one, which rest()
		// uses.
		Robolectric.buildActivity(Webview1Activity.class).setup();
		page = WebViewTabs.getInstance().getCurrentWebView();
	}

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void coursePackageIsDownloadedThenUninstalled() throws Exception {
		// elem=0 and downloadType=0 ask for the whole course package of course 11.
		rest("/rest/offlinePackageDownload?elemId=11&elem=0&downloadType=0");
		waitFor(() -> status().toString().contains("\"code\":\"UPDATED\""));
		JSONObject course = status().getJSONObject(0);
		assertEquals(11, course.getInt("elemId"));
		assertEquals(0, course.getInt("elem"));
		// The diff query should name course 11 as elem=course.
		assertTrue(platform.received(DIFF).stream().anyMatch(q -> q.contains("&elemid=11&elem=course&")));
		File coursePage = new File(UrlHelper.toLocalFilePath(COURSE_PAGE));
		assertTrue(coursePage.exists());

		rest("/rest/offlinePackageUninstall?elemId=11&elem=0");
		// Uninstall must delete the files and drop the package from the status list.
		waitFor(() -> !coursePage.exists() && status().length() == 0);
	}

	@Test
	public void pausedPackageStaysPausedAcrossARestartUntilContinued() throws Exception {
		int before = platform.received(DIFF).size();
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Called straight after each other, without idling, so the pause arrives while the
		// download is starting.
		client.shouldInterceptRequest(page, app.getLocalServerUrl() + "/rest/offlinePackageDownload?elemId=12&elem=0&downloadType=0");
		client.shouldInterceptRequest(page, app.getLocalServerUrl() + "/rest/offlinePackagePauseDownload?elemId=12&elem=0");
		TestSupport.idle(500);

		// Rebuilding the sync services and the screen stands in for a restart; the package must
		// come back as PAUSED.
		TestSupport.freshSyncServices();
		openMainScreen();
		assertEquals("PAUSED", status().getJSONObject(0).getJSONObject("status").getString("code"));
		int paused = platform.received(DIFF).size();
		// No diff for package 12 was sent between the first request and now, so the pause held
		// before and after the rebuild.
		assertFalse(platform.received(DIFF).subList(before, paused).stream().anyMatch(q -> q.contains("elemid=12")));

		rest("/rest/offlinePackageContinueDownload?elemId=12&elem=0");
		waitFor(() -> status().toString().contains("\"code\":\"UPDATED\""));
		assertEquals(12, status().getJSONObject(0).getInt("elemId"));
		List<String> diffs = platform.received(DIFF);
		// Only requests after the pause are searched, so the match must come from the continued
		// download.
		assertTrue(diffs.subList(paused, diffs.size()).stream().anyMatch(q -> q.contains("&elemid=12&elem=course&")));
	}

	@Test
	public void lateMessagesForAPackageNoLongerListedChangeNothing() throws Exception {
		// Course 12 is never listed in this test, so these messages refer to a package the manager
		// does not track.
		String key = DownloadItem.keyOf(DownloadItem.ItemKind.course, 12);
		Message progress = Message.obtain(null, AppConfig.DownloadTrigger.SET_PROGRESS_VALUE.ordinal());
		progress.getData().putString("elemidUnique", key);
		progress.getData().putInt("progressCurrent", 40);
		SelectiveDownloadManager.getInstance().handleMessage(progress);
		Message result = Message.obtain(null, AppConfig.DownloadTrigger.FROM_BUPDATER_SELECTIVE_DOWNLOAD.ordinal());
		result.getData().putInt("scope", AppConfig.CourseScope.COURSES.ordinal());
		result.getData().putInt("status", AppConfig.SyncResult.OK.ordinal());
		result.getData().putString("idUnique", key);
		result.getData().putInt("elemid", 12);
		result.getData().putInt("phase", DownloadItem.DownloadPhase.DOWNLOADING.ordinal());
		SelectiveDownloadManager.getInstance().handleMessage(result);
		// Neither the progress nor the result should add an entry to the status list.
		assertEquals(0, status().length());
	}

	/** The page asks the app's REST command through the main screen's WebViewClient. */
	private String rest(String path) throws Exception {
		// Calling the client directly returns the command's response; the idle lets the work it
		// started run before reading.
		WebResourceResponse r = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, app.getLocalServerUrl() + path);
		TestSupport.idle(100);
		return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	private JSONArray status() {
		try {
			return new JSONArray(rest("/rest/status"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 600 × 100 ms, about 60 s.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			TestSupport.idle(100);
		}
		// Checked once more so a timeout fails here.
		assertTrue(done.getAsBoolean());
	}
}
