/*
 * Runs a full sync of all courses against the local stub platform and checks what ends up on disk,
 * on the local server and in the stub's request log. Each sync starts ContentUpdater with a
 * handler that copies every message into results. It then polls until a final message arrives,
 * waits for the updater to finish and maps that message's "status" ordinal back to a SyncResult.
 * Set-up signs in, goes online and registers ample free space; tests then alter the stub (zip
 * mode, blocked user, changed files) or the free space before syncing. The @After puts the stub
 * flags back so the next test starts from a normal server.
 */
package com.pelvilio.base.classes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvilio.TestSupport;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig.CourseScope;
import com.pelvilio.base.config.AppConfig.DownloadTrigger;
import com.pelvilio.base.config.AppConfig.SyncResult;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdaterTest {

	private static final String COURSE_PAGE = "/coursePlayer/curso2_idcurso_11.htm";
	private static final String CLASS_PAGE = "/coursePlayer/clases2_idclase_8_idcurso_11.htm";
	private static final String WORKSHEET = "/useruploads/c11/worksheet.txt";

	private PlatformServer platform;
	private BlinkApp app;
	private Activity activity;
	/**
	 * Copy-on-write so message() can iterate while the handler appends, without a
	 * ConcurrentModificationException.
	 */
	private final List<Message> results = new CopyOnWriteArrayList<>();
	private Handler handler;

	@Before
	public void signIn() throws Exception {
		TestSupport.freshSyncServices();
		platform = TestSupport.platform();
		TestSupport.setOnline(true);
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		app = BlinkApp.getInstance();
		// Plenty of free blocks so the sync's space check passes;
		// withoutFreeSpaceNothingIsDownloaded lowers the same counts to 1000 to make it fail.
		ShadowStatFs.registerStats(app.baseFolder, 100000, 100000, 100000);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the dispatched Message once
				// handleMessage returns, which would clear its what and data.
				results.add(Message.obtain(msg));
			}
		};
	}

	@After
	public void stopServer() {
		// Undo what zipWithWrongMd5IsNotInstalled and blockedUserIsReported switch on, so later
		// tests see a normal server.
		platform.setZipMode(false, false);
		platform.setBlocked("ana@example.com", false);
		TestSupport.stopLocalServer();
	}

	@Test
	public void syncInstallsTheCoursesThenOnlyWhatChanged() throws Exception {
		assertEquals(SyncResult.OK, sync());
		String page = get(COURSE_PAGE);
		assertTrue(page, page.contains("<h1>Biology 1</h1>"));
		// The raw bytes on disk lack the title that the local server serves, so the course page is
		// stored encrypted while the notes file below is stored as is.
		assertFalse("stored under the local key", read(COURSE_PAGE).contains("Biology 1"));
		assertTrue("others plain", read("/coursePlayer/notes_12.txt").contains("Words: school"));
		assertTrue(last("/LMS/downloaderOK.php").contains("status=OK"));
		// The stub reports two new messages, delivered as a separate NEW_MESSAGES message beside
		// the final result.
		assertEquals(2, message(DownloadTrigger.NEW_MESSAGES).getData().getInt("newMessages"));

		// Local copies removed: a sync brings back only what the server changed since the last one
		new File(UrlHelper.toLocalFilePath(COURSE_PAGE)).delete();
		new File(UrlHelper.toLocalFilePath(CLASS_PAGE)).delete();
		// Only the class page is marked changed on the server; the path is given without its
		// leading slash.
		platform.changeFile("11", CLASS_PAGE.substring(1), null);
		assertEquals(SyncResult.OK, sync());
		assertTrue(get(CLASS_PAGE).contains("Unit 2: Plants"));
		// The deleted course page stays missing, which shows the second sync asks only for what
		// changed rather than reinstalling the course.
		assertFalse(new File(UrlHelper.toLocalFilePath(COURSE_PAGE)).exists());

		// A change of a raw file only (no zip)
		File worksheet = new File(UrlHelper.toLocalFilePath(WORKSHEET));
		assertTrue(worksheet.delete());
		platform.changeFile("11", WORKSHEET.substring(1), null);
		assertEquals(SyncResult.OK, sync());
		// With the device marked offline, the worksheet has to come from the copy this sync
		// stored.
		TestSupport.setOnline(false);
		assertTrue(get(WORKSHEET).contains("Which part of a plant holds chlorophyll?"));
	}

	@Test
	public void zipWithWrongMd5IsNotInstalled() throws Exception {
		// The stub sends zips whose MD5 does not match, which the log check below expects to be
		// reported as "incorrecto".
		platform.setZipMode(true, true);
		assertEquals(SyncResult.ERROR_UNZIP, sync());
		assertFalse(new File(UrlHelper.toLocalFilePath(COURSE_PAGE)).exists());
		String ack = last("/LMS/downloaderOK.php");
		assertTrue(ack, ack.contains("status=ERROR"));
		// errorInfo is URL-encoded in the ack query, so it is decoded before matching.
		assertTrue(ack, URLDecoder.decode(ack, "UTF-8").contains("&errorInfo=UNZIPPING - u101-lms-"));
		String log = "";
		// The log request goes out after the result, so poll up to 100 times 50 ms (about 5 s)
		// until it shows up.
		for (int i = 0; i < 100 && !log.contains("LOG_APP_SYNCHRONIZE"); i++) {
			TestSupport.idle(50);
			log = URLDecoder.decode(String.join("\n", platform.received("/LMS/log.php")), "UTF-8");
		}
		// (?s) lets .* span the newlines used to join several logged queries.
		assertTrue(log, log.matches("(?s).*op=LOG_APP_SYNCHRONIZE&error=UNZIPPING&MSG=u101-lms-[^&]*zipMD5 de u101-lms-[^&]* incorrecto&.*"));
	}

	@Test
	public void withoutFreeSpaceNothingIsDownloaded() throws Exception {
		ShadowStatFs.registerStats(app.baseFolder, 1000, 1000, 1000);
		assertEquals(SyncResult.NO_SPACE, sync());
		assertFalse(new File(UrlHelper.toLocalFilePath(COURSE_PAGE)).exists());
		assertTrue(URLDecoder.decode(last("/LMS/downloaderOK.php"), "UTF-8").contains("&errorInfo=NO_SPACE - "));
		// The size the sync would have needed is saved, already formatted, in the
		// freeSpacePreference preferences.
		assertEquals("50.0 MB", app.getSharedPreferences("freeSpacePreference", 0).getString("zipSize", null));
	}

	@Test
	public void localChangesReachTheServer() throws Exception {
		// Last sync time in yyyyMMddHHmmss form; the upload must send it as epoch seconds.
		app.userData.lastSyncro = 20250102030405L;
		File answers = new File(UrlHelper.toLocalPath("/localdata/answers_idcurso_11.dat"));
		answers.getParentFile().mkdirs();
		Files.writeString(answers.toPath(), "q1=cell");
		assertEquals(SyncResult.OK, sync());
		// Parsed in the default time zone and divided by 1000, so 20250102030405 becomes the
		// seconds value expected after lastsyncro=.
		String lastsyncro = "op=lastmessagesupdate&lastsyncro=" + new SimpleDateFormat("yyyyMMddHHmmss").parse("20250102030405").getTime() / 1000;
		assertTrue(platform.received("/LMS/uploaderPlus.php").stream().anyMatch(q -> q.startsWith(lastsyncro)));
		// The local file goes up as a multipart part named "data" holding a zip with exactly that
		// one entry and its plain content.
		PlatformServer.Part upload = platform.lastUpload("/LMS/uploaderPlus.php");
		assertEquals("data", upload.name());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.bytes()));
		assertEquals("answers_idcurso_11.dat", zip.getNextEntry().getName());
		assertEquals("q1=cell", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		assertNull(zip.getNextEntry());

		// Already sent: nothing new to upload and nothing changed on the server
		assertEquals(SyncResult.NO_UPDATES, sync());
	}

	@Test
	public void blockedUserIsReported() throws Exception {
		platform.setBlocked("ana@example.com", true);
		// The result is ignored: a blocked sync ends with USER_BLOCKED, which result() accepts in
		// place of the normal result message.
		sync();
		Message blocked = message(DownloadTrigger.USER_BLOCKED);
		assertEquals("This account is blocked. Please contact your school.", blocked.getData().getString("errorMessage"));
		assertFalse(new File(UrlHelper.toLocalFilePath(COURSE_PAGE)).exists());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sync's progress notification has to be removed even though the sync ended early.
		assertEquals("no sync progress left", 0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void downloadWithHashChecksTheFileJustDownloaded() throws Exception {
		String url = platform.baseUrl() + "/LMS/cursos_.htm";
		byte[] page = Files.readAllBytes(new File("stubs/platformserver/data/lms/LMS/cursos_.htm").toPath());
		File target = new File(app.tmpFolder, "cursos.htm");
		// Both an SHA-1 and an MD5 hex digest of the same page must be accepted, so the check
		// works with either digest length.
		for (String digest : new String[] {"SHA-1", "MD5"}) {
			String hash = HexFormat.of().formatHex(MessageDigest.getInstance(digest).digest(page));
			assertArrayEquals(digest, page, Files.readAllBytes(HttpRequestTask.downloadFileWithHash(url, 7, target.getPath(), null, hash).toPath()));
			// Deleting shows the file was written and makes the next round download afresh.
			assertTrue(target.delete());
		}
	}

	@Test
	public void stopDuringAZipTransferAbortsButAFailedAttemptIsRetried() throws Exception {
		// The user stops the sync while the first zip arrives: the sync thread is interrupted
		assertEquals(SyncResult.ABORTED, sync(atFirstTransfer(sync -> {
			// Runs on the transfer thread: interrupt the sync thread, then hold this transfer for
			// 300 ms so the interrupt is seen while the zip is still arriving.
			sync.interrupt();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		})));
		// An aborted sync must not leave the course page installed.
		assertFalse(new File(UrlHelper.toLocalFilePath(COURSE_PAGE)).exists());

		// The first attempt at a zip breaks off, the next one brings it
		assertEquals(SyncResult.OK, sync(atFirstTransfer(sync -> {
			// An exception thrown from the first progress report breaks that transfer attempt, and
			// the sync is expected to try the zip again.
			throw new IllegalStateException("connection reset");
		})));
		assertTrue(get(COURSE_PAGE).contains("<h1>Biology 1</h1>"));
	}

	/** A sync's progress that, at the first report from a transfer's thread, runs this with the sync thread. */
	private static ProgressNotifier atFirstTransfer(Consumer<Thread> action) {
		// One-element arrays act as mutable holders, because the anonymous subclass can only
		// capture effectively final locals.
		Thread[] sync = {null};
		boolean[] done = {false};
		return new ProgressNotifier(1, true) {
			@Override
			public void start(String title, String messageFormat, int icon) {
				// start is called on the sync thread, so that is the thread remembered for
				// comparison.
				sync[0] = Thread.currentThread();
				super.start(title, messageFormat, icon);
			}

			@Override
			public void setProgress(int v) {
				// The first report from any thread other than the sync thread counts as a
				// transfer; done makes the action run only once.
				if (!done[0] && Thread.currentThread() != sync[0]) {
					done[0] = true;
					action.accept(sync[0]);
				}
				super.setProgress(v);
			}
		};
	}

	/** A sync of everything, started as the app's screens start it; the result its handler got. */
	private SyncResult sync() throws InterruptedException {
		return sync(new ProgressNotifier(1, true));
	}

	private SyncResult sync(ProgressNotifier progress) throws InterruptedException {
		// Cleared so result() cannot pick up the final message of an earlier sync.
		results.clear();
		ContentUpdater.getInstance().startUpdate(CourseScope.ALL, true, handler, progress, activity);
		// Poll for up to 1200 × 50 ms, about 60 s, for a final message.
		for (int i = 0; i < 1200 && result() == null; i++) {
			TestSupport.idle(50);
		}
		// Waits for the updater's thread as well, so nothing is still writing when the test checks
		// files or starts another sync.
		ContentUpdater.getInstance().waitForFinish();
		Message result = result();
		assertNotNull("no result", result);
		// The handler gets the result as a SyncResult ordinal in "status".
		return SyncResult.values()[result.getData().getInt("status")];
	}

	private Message result() {
		Message done = message(DownloadTrigger.FROM_BUPDATER_TRADITIONAL_DOWNLOAD);
		// A blocked account ends the sync with USER_BLOCKED instead of the normal result.
		return done != null ? done : message(DownloadTrigger.USER_BLOCKED);
	}

	private Message message(DownloadTrigger what) {
		for (Message m : results) {
			// Messages are told apart by what, which carries the DownloadTrigger ordinal.
			if (m.what == what.ordinal()) {
				return m;
			}
		}
		return null;
	}

	/** The query of the last request to this path of the platform. */
	private String last(String path) {
		List<String> queries = platform.received(path);
		// Throws if the path was never requested, failing the test at that point.
		return queries.get(queries.size() - 1);
	}

	/** The page as the local server serves it. */
	private String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.getLocalServerUrl() + path).openConnection();
		assertEquals(path, 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String read(String path) throws Exception {
		// ISO-8859-1 maps every byte to a char, so encrypted files can be searched with contains
		// without decoding errors.
		return new String(Files.readAllBytes(new File(UrlHelper.toLocalFilePath(path)).toPath()), StandardCharsets.ISO_8859_1);
	}
}
