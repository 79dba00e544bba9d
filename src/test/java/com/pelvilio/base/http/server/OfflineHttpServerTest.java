/*
 * Tests drive the app's local HTTP server with real HttpURLConnection requests and check how it
 * answers from files kept on disk. Pages encrypted under the user's key come back decrypted with
 * cache and ETag headers, and other files honour byte ranges. SCORM commits write scripts and
 * refresh the open course window. Paths missing locally, or on the go-online list, are fetched
 * from the platform while online and kept for later offline use. Each test starts signed in, with
 * a platform server running and the device offline, and switches online only where the behaviour
 * depends on it.
 */
package com.pelvilio.base.http.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.pelvilio.TestSupport;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import platformserver.PlatformServer;

/** The app's local server (BlinkApp.localWebServer) answered over real HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OfflineHttpServerTest {

	private BlinkApp app;
	private PlatformServer platform;

	/**
	 * The rule signs a user in before each test, which supplies the app.userData and decryption
	 * key that the encrypted-file tests need.
	 */
	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
		platform = TestSupport.platform();
		// Offline is the starting state, so a local miss is reported rather than quietly filled
		// from the platform.
		TestSupport.setOnline(false);
	}

	/**
	 * Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last name. Nothing is sent until a response or the output stream is asked for.
	 */
	private HttpURLConnection open(String method, String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(app.getLocalServerUrl() + path).openConnection();
		c.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	private static HttpURLConnection post(HttpURLConnection c, String type, byte[] body) throws IOException {
		// doOutput must be set before getOutputStream, which otherwise throws; the request goes
		// out once the caller reads the response code.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws IOException {
		// Below 400 the body is on getInputStream. From 400 up, getInputStream throws, so
		// getErrorStream is read instead; it can be null for an empty error body, which gives the
		// empty array.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? new byte[0] : in.readAllBytes();
		}
	}

	private static String text(HttpURLConnection c) throws IOException {
		return new String(body(c), StandardCharsets.UTF_8);
	}

	@Test
	public void servesInstalledPagesDecryptedAndOtherFilesWithRanges() throws Exception {
		// a page installed as the update's unzip and downloads do: encrypted under the local key
		String page = "<html><body>Cells are the basic units of life.</body></html>";
		// The plain page goes into a temp file because encryptFileToPath takes source and target
		// as path bytes, not content.
		File plain = File.createTempFile("page", ".htm");
		Files.writeString(plain.toPath(), page);
		File htm = new File(UrlHelper.toLocalFilePath("/coursePlayer/unit_cells.htm"));
		htm.getParentFile().mkdirs();
		assertTrue(BlinkApp.encryptFileToPath(plain.getPath().getBytes(), htm.getPath().getBytes(), app.userData.getDecryptedKey()));
		// ISO-8859-1 maps every byte to one char, so any ciphertext decodes; the word must then be
		// absent if the file really is encrypted.
		assertFalse(Files.readString(htm.toPath(), StandardCharsets.ISO_8859_1).contains("Cells"));

		HttpURLConnection c = open("GET", "/coursePlayer/unit_cells.htm");
		assertEquals(200, c.getResponseCode());
		assertEquals(page, text(c));
		// startsWith allows a charset parameter after the media type.
		assertTrue(c.getContentType().startsWith("text/html"));
		assertEquals("max-age=3600", c.getHeaderField("Cache-Control"));
		String etag = c.getHeaderField("ETag");
		assertNotNull(etag);
		// Sending the ETag back as If-None-Match gives 304, which shows the tag stays the same
		// across requests for an unchanged file.
		assertEquals(304, open("GET", "/coursePlayer/unit_cells.htm", "If-None-Match", etag).getResponseCode());

		byte[] png = new byte[5000];
		// i*31+7 cycles only every 256 bytes, so a range shifted by any amount that is not a
		// multiple of 256 fails the comparison.
		for (int i = 0; i < png.length; i++) png[i] = (byte) (i * 31 + 7);
		File image = new File(UrlHelper.toLocalFilePath("/images/cell.png"));
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), png);
		c = open("GET", "/images/cell.png");
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(png, body(c));
		// Range ends are inclusive: bytes=1000-1999 is 1000 bytes, compared with copyOfRange over
		// [1000, 2000) and reported against the total of 5000.
		c = open("GET", "/images/cell.png", "Range", "bytes=1000-1999");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 1000-1999/5000", c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(png, 1000, 2000), body(c));
	}

	@Test
	public void scormCommitWritesScriptsAndRefreshesCoursePage() throws Exception {
		// the course page's window listens for commits (its onResume refresh is already done)
		Webview2Activity window = TestSupport.openWindow(app.getLocalServerUrl() + "/coursePlayer/curso2_idcurso_11.htm");
		WebView page = TestSupport.webView(window);
		page.evaluateJavascript("scormLoaded()", null);

		String scorm = "var scormData = {\"cmi.core.lesson_status\":\"completed\"};";
		String tracking = "seguimiento(11, 7, 'completed');";
		// The tracking script is URL-encoded and then Base64-encoded without line breaks; the form
		// encodes that once more because Base64 can contain +, / and =.
		String offline = Base64.encodeToString(URLEncoder.encode(tracking, "UTF-8").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		String form = "allscormdata=" + URLEncoder.encode(scorm, "UTF-8") + "&idcurso=11&idclase=7&scriptoffline=" + URLEncoder.encode(offline, "UTF-8");
		HttpURLConnection c = post(open("POST", "/LMS/ajax.php?op=commitSCORM"), "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());

		// The value from scormApiScriptUrl is used directly as a filesystem path; it must lie
		// under localdata, which the server later serves unencrypted.
		File script = new File(UrlHelper.scormApiScriptUrl("7", "11"));
		assertTrue(script.getPath().contains("/localdata/include/javascript/"));
		assertEquals(scorm, Files.readString(script.toPath()));
		assertTrue(Files.readString(new File(UrlHelper.trackingScriptUrl("11")).toPath()).contains(tracking));
		// The refresh reaches the page through the main thread; idling runs it before the last
		// evaluated script is read.
		TestSupport.idleMain();
		assertEquals("blink.currentPage.refresh()", shadowOf(page).getLastEvaluatedJavascript());

		// localdata/ files are plain and never cached by the page
		c = open("GET", "/localdata/include/javascript/scormAPI_new_js_idclase_7_idcurso_11.js");
		assertEquals(scorm, text(c));
		assertTrue(c.getHeaderField("Cache-Control").contains("no-store"));
	}

	@Test
	public void missingFilesAreFetchedOnlineAndKeptForOffline() throws Exception {
		String path = "/coursePlayer/clases2_idclase_7_idcurso_11.htm";
		String expected = Files.readString(new File("stubs/platformserver/data/courses/11" + path).toPath());
		HttpURLConnection c = open("GET", path);
		// Offline with no local copy, the server still answers, with a 404 and a readable message.
		assertEquals(404, c.getResponseCode());
		assertTrue(text(c).startsWith("This page could not be loaded."));
		// a book without its extended data gets an empty JSON object instead
		assertEquals("{}", text(open("GET", "/localdata/pdf501extended.dat")));

		// Once online, the same request is answered with the platform's file for course 11.
		TestSupport.setOnline(true);
		c = open("GET", path);
		assertEquals(200, c.getResponseCode());
		assertEquals(expected, text(c));
		c = open("GET", "/useruploads/c11/worksheet.txt");
		assertEquals(200, c.getResponseCode());
		assertTrue(text(c).contains("Which part of a plant holds chlorophyll?"));

		File kept = new File(UrlHelper.toLocalFilePath(path));
		File keptUpload = new File(UrlHelper.toLocalFilePath("/useruploads/c11/worksheet.txt"));
		// kept in the background: the download's .tmp goes once the copy is complete
		TestSupport.await(() -> kept.isFile() && keptUpload.isFile()
				&& !new File(kept.getPath() + ".tmp").exists() && !new File(keptUpload.getPath() + ".tmp").exists());
		// Back offline, only the kept copies can answer, which shows they were written to disk.
		TestSupport.setOnline(false);
		assertEquals(expected, text(open("GET", path)));
		assertTrue(text(open("GET", "/useruploads/c11/worksheet.txt")).contains("Which part of a plant holds chlorophyll?"));
	}

	@Test
	public void goOnlinePathsAreRefreshedFromThePlatformWhileOnline() throws Exception {
		// the user's "go online" list, as the login's goonlineActive/goonlineAllowedPaths set it
		app.userData.goonlineActive = true;
		// Adding /LMS/cursos_ is enough for /LMS/cursos_.htm to be refreshed, so entries match the
		// start of a path.
		app.userData.goonlineAllowedPaths.add("/LMS/cursos_");
		String path = "/LMS/cursos_.htm";
		String fresh = Files.readString(new File("stubs/platformserver/data/lms" + path).toPath());
		File old = File.createTempFile("old", ".htm");
		Files.writeString(old.toPath(), "<p>old course list</p>");
		File local = new File(UrlHelper.toLocalFilePath(path));
		local.getParentFile().mkdirs();
		assertTrue(BlinkApp.encryptFileToPath(old.getPath().getBytes(), local.getPath().getBytes(), app.userData.getDecryptedKey()));
		// Offline, the old encrypted copy is served decrypted.
		assertEquals("<p>old course list</p>", text(open("GET", path)));

		TestSupport.setOnline(true);
		// Online, the platform's version is returned even though a local copy exists.
		assertEquals(fresh, text(open("GET", path)));
		// the kept copy is replaced in the background, encrypted again
		TestSupport.await(() -> Arrays.equals(fresh.getBytes(StandardCharsets.UTF_8),
				BlinkApp.decryptFileToBytes(local.getPath().getBytes(), app.userData.getDecryptedKey())));
		TestSupport.setOnline(false);
		assertEquals(fresh, text(open("GET", path)));
	}

	@Test
	public void postsAreForwardedToThePlatform() throws Exception {
		TestSupport.setOnline(true);
		// The form sends the local port as offlinePort along with the credentials; the page
		// returned contains the session link with its & written as &amp;.
		String form = "offlinePort=" + app.getLocalServerPort() + "&email=ana%40example.com&contrasena=ana-pass-1";
		HttpURLConnection c = post(open("POST", "/login2.php"), "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		assertTrue(text(c).contains("/rest/login?userToken=tk101ana&amp;userId=101"));

		String boundary = "----pelvilio42";
		// The multipart body is built by hand: CRLF line ends, each part opened by -- and the
		// boundary, and closed by -- on both sides of it. ISO-8859-1 keeps every char as one byte.
		byte[] multipart = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"leaf.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA-leaf\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		c = post(open("POST", "/LMS/uploadImage.php"), "multipart/form-data; boundary=" + boundary, multipart);
		assertEquals(200, c.getResponseCode());
		assertTrue(text(c).contains("\"url\":\"/useruploads/images/u101-"));
		// lastUpload reads what the platform actually received, so the filename and bytes show the
		// part was forwarded intact.
		assertEquals("leaf.png", platform.lastUpload("/LMS/uploadImage.php").filename());
		assertEquals("PNGDATA-leaf", new String(platform.lastUpload("/LMS/uploadImage.php").bytes(), StandardCharsets.ISO_8859_1));
	}
}
