// Replacement of the learning platform's web server (www.pelvilio.com) for this build. It serves
// only the calls the app makes, computed from the small data in stubs/platformserver/data/
// (platform.json plus the files of the LMS and of each course), on the JDK's HTTP server at
// 127.0.0.1. Tests start it in-process and point the app at it with BlinkApp.setOverrideUrl.
package platformserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PlatformServer {

	/** IV of the app's DESede cipher (misc/services/DesEdeCbcPkcs5Cipher). */
	static final byte[] IV = {(byte) 0xa9, (byte) 0x9b, (byte) 0xc8, 0x46, 0x22, 0x35, (byte) 0xe3, 0x03};
	/** The app's key for PDFs asked with encr=1 (BlinkApp.GetPDFKey). */
	static final byte[] PDF_KEY = "pelvilio.pdf.remote.0024".getBytes(StandardCharsets.US_ASCII);

	/** A multipart part as it arrived. */
	public record Part(String name, String filename, byte[] bytes) {}

	/** A data file and the clock value of its last change. */
	private record Item(byte[] bytes, long stamp) {}

	/** Ends a request with this HTTP status. */
	private static final class Status extends RuntimeException {
		final int code;
		Status(int code) { super(null, null, false, false); this.code = code; }
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JsonObject data;
	/** "lms" or a course id → path inside that folder → file. */
	private final Map<String, Map<String, Item>> files = new HashMap<>();
	private final Map<String, byte[]> pdfs = new HashMap<>();
	private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
	private final Map<String, String> zipKeys = new ConcurrentHashMap<>();
	/** "<userId>/<path>" → files the users uploaded (recordings, images). */
	private final Map<String, byte[]> userFiles = new ConcurrentHashMap<>();
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();
	private final Map<String, Part> uploads = new ConcurrentHashMap<>();
	private final AtomicInteger uploadCount = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private long clock;
	private boolean directZips, badZipHashes;

	private PlatformServer(int port, File dataDir) throws IOException {
		data = JsonParser.parseString(Files.readString(new File(dataDir, "platform.json").toPath())).getAsJsonObject();
		long start = tick();
		loadFolder("lms", new File(dataDir, "lms"), start);
		for (JsonElement c : data.getAsJsonArray("courses")) {
			loadFolder(str(c, "id"), new File(dataDir, "courses/" + str(c, "id")), start);
		}
		for (JsonElement b : data.getAsJsonArray("books")) {
			pdfs.put(str(b, "DocID"), BookPdf.make(b.getAsJsonObject()));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	// ------------------------------------------------------------------ API for tests

	/** Starts the server on 127.0.0.1; port 0 takes any free port. */
	public static PlatformServer start(int port, File dataDir) throws IOException {
		return new PlatformServer(port, dataDir);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	/** Raw query strings (as sent, URL-encoded) of every request that arrived at this path. */
	public List<String> received(String path) {
		return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
	}

	/** The file part of the last multipart POST to this path, or null. */
	public Part lastUpload(String path) {
		return uploads.get(path);
	}

	/** The user with this email (fields as in platform.json); changes to it take effect at once. */
	public JsonObject user(String email) {
		return find("users", "email", email == null ? null : email.toLowerCase());
	}

	/** The book with this DocID (fields as in platform.json); changes to it take effect at once. */
	public JsonObject book(String docId) {
		return find("books", "DocID", docId);
	}

	public void setBlocked(String email, boolean blocked) {
		user(email).addProperty("blocked", blocked);
	}

	/**
	 * Marks a file of "lms" or of a course ("11") as changed, with new content or, when content
	 * is null, the same content. The next getdiff after this change carries it.
	 */
	public synchronized void changeFile(String scope, String path, String content) {
		byte[] bytes = content != null ? content.getBytes(StandardCharsets.UTF_8) : files.get(scope).get(path).bytes();
		files.get(scope).put(path, new Item(bytes, tick()));
	}

	/**
	 * The next diffs list their zips as "direct" (installed straight into the content folder) or
	 * not, and with a hash that doesn't match the zip's bytes when badHash.
	 */
	public void setZipMode(boolean direct, boolean badHash) {
		directZips = direct;
		badZipHashes = badHash;
	}

	public static void main(String[] args) throws IOException {
		PlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "stubs/platformserver/data"));
		System.out.println("Platform server at " + server.baseUrl());
	}

	// ------------------------------------------------------------------ requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = params(rawQuery);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				q.putAll(params(new String(body, StandardCharsets.UTF_8)));
			}
			received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(rawQuery == null ? "" : rawQuery);
			JsonObject user = find("users", "token", q.get("IDSESSIONDIRECT"));
			JsonObject dictionary = data.getAsJsonObject("dictionary");
			String word = q.getOrDefault("q", "").trim().toLowerCase();
			switch (path) {
				case "/login2.php" -> webLogin(ex, q);
				case "/LMS/login.php" -> login(ex, q);
				case "/portal/termsofuse.php" -> terms(ex, q);
				case "/LMS/downloaderPlus.php" -> getDiff(ex, q, user);
				case "/LMS/downloaderOK.php", "/LMS/log.php" -> send(ex, 200, "text/plain", "OK");
				case "/LMS/uploaderPlus.php" -> {
					if ("sendzip".equals(q.get("op"))) uploads.put(path, multipart(ex, body));
					send(ex, 200, "text/plain", "OK");
				}
				case "/LMS/uploadAudio.php", "/LMS/uploadImage.php" -> userUpload(ex, path, body, user);
				case "/coursePlayer/librodigital_json.php" -> bookJson(ex, q, user);
				case "/coursePlayer/dictionary.php" -> {
					require(dictionary.has(word), 404);
					send(ex, 200, "application/json", json("url", "/coursePlayer/definition.php?q=" + URLEncoder.encode(word, StandardCharsets.UTF_8)).toString());
				}
				case "/coursePlayer/definition.php" -> {
					require(dictionary.has(word), 404);
					send(ex, 200, "text/html", html(word, "<p>" + esc(dictionary.get(word).getAsString()) + "</p>"));
				}
				default -> {
					if (path.equals("/LMS/ajax.php") && "agreedTOS".equals(q.get("op")) && user != null) {
						user.addProperty("agreedTOS", true);
						send(ex, 200, "text/plain", "OK");
					} else if (path.startsWith("/zips/") && zips.containsKey(path.substring(6))) {
						sendBytes(ex, zips.get(path.substring(6)), "application/zip");
					} else if (path.startsWith("/useruploads/ID/")) {
						userUploadFile(ex, path, q);
					} else {
						page(ex, path, q, user);
					}
				}
			}
		} catch (Status s) {
			send(ex, s.code, "text/plain", s.code == 403 ? "Forbidden" : "Not found");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The web login form; a right email and password send the app to its own /rest/login. */
	private void webLogin(HttpExchange ex, Map<String, String> q) throws IOException {
		String port = q.getOrDefault("offlinePort", "");
		String message = "";
		if (q.containsKey("email")) {
			JsonObject u = user(q.get("email"));
			boolean blocked = u != null && u.get("blocked").getAsBoolean();
			if (u != null && str(u, "password").equals(q.get("contrasena")) && !blocked) {
				String target = "http://127.0.0.1:" + port + "/rest/login?userToken="
						+ URLEncoder.encode(str(u, "token"), StandardCharsets.UTF_8) + "&userId=" + str(u, "id");
				send(ex, 200, "text/html", html("Signed in", "<p><a id=\"continue\" href=\"" + esc(target) + "\">Continue</a></p>"
						+ "<script>location.href = \"" + target + "\";</script>"));
				return;
			}
			message = str(data.get("messages"), blocked ? "blocked" : "badLogin");
		}
		send(ex, 200, "text/html", html("Sign in", "<p class=\"error\" id=\"message\">" + esc(message) + "</p>"
				+ "<form method=\"post\" action=\"/login2.php\">"
				+ "<input type=\"hidden\" name=\"offlinePort\" value=\"" + esc(port) + "\">"
				+ "<input type=\"email\" name=\"email\" value=\"" + esc(q.getOrDefault("email", "")) + "\">"
				+ "<input type=\"password\" name=\"contrasena\"><button type=\"submit\">Sign in</button></form>"
				+ "<p><a href=\"/LMS/login2.php?forgotpwd=1\">Forgotten password</a> · <a href=\"/LMS/registration.php\">Register</a></p>"));
	}

	/** /LMS/login.php by email+contrasena, by token, or by the session token. */
	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject u = q.containsKey("email") ? user(q.get("email"))
				: find("users", "token", q.containsKey("token") ? q.get("token") : q.get("IDSESSIONDIRECT"));
		require(u != null && (!q.containsKey("email") || str(u, "password").equals(q.get("contrasena"))), 403);
		JsonObject o;
		if (u.get("blocked").getAsBoolean()) {
			o = json("result", "ERROR", "msg", str(data.get("messages"), "blocked"));
		} else {
			o = data.getAsJsonObject("login").deepCopy();
			json(o, "result", "OK", "userId", u.get("id"), "valid_modes", u.get("valid_modes"), "userToken", u.get("token"),
					"lang", u.get("lang"), "tosAgreement", u.get("agreedTOS").getAsBoolean() ? 0 : 1);
		}
		send(ex, 200, "application/json", o.toString());
	}

	private void terms(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject terms = data.getAsJsonObject("terms");
		if ("json".equals(q.get("type"))) {
			send(ex, 200, "application/json", terms.toString());
			return;
		}
		StringBuilder text = new StringBuilder();
		for (JsonElement p : terms.getAsJsonArray("paragraphs")) text.append("<p>").append(esc(p.getAsString())).append("</p>");
		send(ex, 200, "text/html", html(str(terms, "title"), text.toString()));
	}

	/**
	 * The diff since last_update: a zip per folder (LMS, course) with its changed files, raw user
	 * files (listed under the hashed path the app keeps them at), courses.
	 */
	private synchronized void getDiff(HttpExchange ex, Map<String, String> q, JsonObject user) throws Exception {
		require(user != null, 403);
		if (user.get("blocked").getAsBoolean()) {
			send(ex, 200, "application/json", json("result", "ERROR", "msg", str(data.get("messages"), "blocked")).toString());
			return;
		}
		long since = q.getOrDefault("last_update", "").matches("-?\\d+") ? Long.parseLong(q.get("last_update")) : 0;
		String scope = q.getOrDefault("scope", "");
		List<String> scopes = new ArrayList<>();
		if (q.containsKey("elemid")) {
			require(hasCourse(user, q.get("elemid")), 403);
			scopes.add(q.get("elemid"));
		} else {
			if (scope.startsWith("lms") || scope.equals("all")) scopes.add("lms");
			if (scope.equals("courses") || scope.equals("all")) user.getAsJsonArray("courses").forEach(c -> scopes.add(c.getAsString()));
		}
		JsonArray zipList = new JsonArray();
		JsonArray fileList = new JsonArray();
		for (String s : scopes) {
			Map<String, Item> changed = new LinkedHashMap<>();
			for (Map.Entry<String, Item> e : files.get(s).entrySet()) {
				if (e.getValue().stamp() <= since) continue;
				if (e.getKey().startsWith("useruploads/")) {
					String rest = e.getKey().substring("useruploads/".length());
					fileList.add(json("url", baseUrl() + "/useruploads/ID/" + str(user, "token") + "/" + rest,
							"size", e.getValue().bytes().length, "path", hashedPath("/useruploads/" + rest), "hash", md5(e.getValue().bytes())));
				} else {
					changed.put(e.getKey(), e.getValue());
				}
			}
			if (changed.isEmpty()) continue;
			String name = "u" + str(user, "id") + "-" + (s.equals("lms") ? "lms" : "course" + s) + "-" + since + "-" + clock + ".zip";
			if (!zips.containsKey(name)) {
				zipKeys.put(name, randomKey());
				zips.put(name, buildZip(changed, zipKeys.get(name).getBytes(StandardCharsets.US_ASCII)));
			}
			zipList.add(json("url", baseUrl() + "/zips/" + name, "key", zipKeys.get(name),
					"size", zips.get(name).length, "hash", md5(badZipHashes ? new byte[0] : zips.get(name)), "direct", directZips));
		}
		JsonArray courses = new JsonArray();
		for (JsonElement c : user.getAsJsonArray("courses")) {
			long updated = files.get(c.getAsString()).values().stream().mapToLong(Item::stamp).max().orElse(0);
			courses.add(json("id", c, "global_date_updated", updated, "supportsLightDownload", false));
		}
		send(ex, 200, "application/json", json("last_update", clock, "new_messages", user.get("new_messages"),
				"zips", zipList, "files", fileList, "elements", json("courses", courses)).toString());
	}

	/** Audio answers "OK<filename>", images answer JSON; both are kept as the user's files. */
	private void userUpload(HttpExchange ex, String path, byte[] body, JsonObject user) throws IOException {
		Part part = multipart(ex, body);
		require(user != null && part != null, 403);
		uploads.put(path, part);
		boolean audio = path.endsWith("uploadAudio.php");
		String name = "u" + str(user, "id") + "-" + uploadCount.incrementAndGet() + "-"
				+ (part.filename() == null ? "file" : part.filename().replaceAll("[^A-Za-z0-9._-]", "_"));
		String folder = audio ? "recordings/" : "images/";
		userFiles.put(str(user, "id") + "/" + folder + name, part.bytes());
		if (audio) send(ex, 200, "text/plain", "OK" + name);
		else send(ex, 200, "application/json", json("result", "OK", "name", name, "url", "/useruploads/" + folder + name).toString());
	}

	/** /useruploads/ID/<token>/<path>[/encr=1]: book PDFs, the user's uploads, course raw files. */
	private void userUploadFile(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String[] parts = path.split("/", 5);
		JsonObject user = parts.length > 3 ? find("users", "token", parts[3]) : null;
		require(user != null, 403);
		String rest = parts.length > 4 ? parts[4] : "";
		boolean encrypted = rest.endsWith("/encr=1") || "1".equals(q.get("encr"));
		rest = rest.replaceAll("/encr=1$", "");
		if (rest.startsWith("books/")) {
			JsonObject book = find("books", "DocID", rest.substring(6).replaceAll("\\.pdf$", ""));
			require(book != null, 404);
			require(hasCourse(user, str(book, "course")), 403);
			byte[] pdf = pdfs.get(str(book, "DocID"));
			sendBytes(ex, encrypted ? desede(PDF_KEY, pdf) : pdf, "application/pdf");
			return;
		}
		byte[] bytes = userFiles.get(str(user, "id") + "/" + rest);
		for (JsonElement c : user.getAsJsonArray("courses")) {
			for (Map.Entry<String, Item> e : files.get(c.getAsString()).entrySet()) {
				boolean match = e.getKey().equals("useruploads/" + rest) || hashedPath("/" + e.getKey()).equals("/" + rest);
				if (bytes == null && match) bytes = e.getValue().bytes();
			}
		}
		require(bytes != null, 404);
		sendBytes(ex, bytes, contentType(rest));
	}

	/** The book JSON BookConfig/PinLoader read, for the book holding unit idclase of course idcurso. */
	private void bookJson(HttpExchange ex, Map<String, String> q, JsonObject user) throws IOException {
		String idclase = q.getOrDefault("idclase", "");
		String idcurso = q.getOrDefault("idcurso", "");
		JsonObject book = null;
		for (JsonElement b : data.getAsJsonArray("books")) {
			for (JsonElement unit : b.getAsJsonObject().getAsJsonArray("units")) {
				if (str(unit, "id").equals(idclase) && str(b, "course").equals(idcurso)) book = b.getAsJsonObject();
			}
		}
		require(book != null, 404);
		require(user != null && hasCourse(user, idcurso), 403);
		JsonArray index = new JsonArray();
		for (JsonElement unit : book.getAsJsonArray("units")) {
			index.add(json("nombre", str(unit, "title"), "ID", str(unit, "id"), "active", str(unit, "id").equals(idclase) ? 1 : 0,
					"url", "/coursePlayer/librodigital_html.php?idclase=" + str(unit, "id") + "&idcurso=" + idcurso,
					"numPages", unit.getAsJsonObject().getAsJsonArray("pages").size()));
		}
		String docId = str(book, "DocID");
		// DocID: the app takes it for the class of the book (PDFView.getCurrentPageKey, the back link)
		JsonObject out = json("DocID", idclase, "courseID", idcurso, "startsOnRightPage", 0,
				"enableDictionary", book.get("enableDictionary"), "pdfUrlOnline", "/useruploads/books/" + docId + ".pdf",
				"pdfUrlOffline", "/localdata/books/" + docId + ".pdf", "pageWidth", BookPdf.WIDTH, "pageHeight", BookPdf.HEIGHT,
				"indice", index, "elements", book.getAsJsonArray("pins").deepCopy());
		for (String key : new String[]{"urlEmptyOverlay", "activateTimerTool", "enabledGamificationScore", "canNavigateDigitalBooks", "related_pages", "enabledOutline"}) {
			if (book.has(key)) out.add(key, book.get(key));
		}
		send(ex, 200, "application/json", out.toString());
	}

	/**
	 * A page the app opens: the data file stored under the name the app caches it as (LMS pages
	 * for everyone, course pages for users of the course), else a plain page from platform.json.
	 */
	private void page(HttpExchange ex, String path, Map<String, String> q, JsonObject user) throws IOException {
		String name = path.substring(1);
		if (path.endsWith(".php")) {
			List<String> ids = new ArrayList<>();
			q.forEach((k, v) -> { if (k.startsWith("id")) ids.add(k + "_" + v); });
			Collections.sort(ids);
			name = name.substring(0, name.length() - 4) + "_" + String.join("_", ids) + ".htm";
		}
		Item item = files.get("lms").get(name);
		for (JsonElement c : user != null ? user.getAsJsonArray("courses") : new JsonArray()) {
			if (item == null) item = files.get(c.getAsString()).get(name);
		}
		JsonObject plain = data.getAsJsonObject("pages").getAsJsonObject(path);
		require(item != null || plain != null, 404);
		if (item != null) sendBytes(ex, item.bytes(), contentType(name));
		else send(ex, 200, "text/html", html(str(plain, "title"), "<p>" + esc(str(plain, "text")) + "</p>"));
	}

	// ------------------------------------------------------------------ helpers

	private synchronized long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis() / 1000);
		return clock;
	}

	private void loadFolder(String scope, File folder, long stamp) throws IOException {
		Map<String, Item> map = new HashMap<>();
		files.put(scope, map);
		if (!folder.isDirectory()) return;
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				map.put(folder.toPath().relativize(p).toString().replace(File.separatorChar, '/'), new Item(Files.readAllBytes(p), stamp));
			}
		}
	}

	/** The entry of a platform.json list whose field equals value, or null. */
	private JsonObject find(String list, String field, String value) {
		for (JsonElement e : data.getAsJsonArray(list)) {
			if (str(e, field).equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	private static String str(JsonElement o, String field) {
		return o.getAsJsonObject().get(field).getAsString();
	}

	private static boolean hasCourse(JsonObject user, String courseId) {
		for (JsonElement c : user.getAsJsonArray("courses")) {
			if (c.getAsString().equals(courseId)) return true;
		}
		return false;
	}

	private static void require(boolean ok, int status) {
		if (!ok) throw new Status(status);
	}

	private static JsonObject json(Object... pairs) {
		return json(new JsonObject(), pairs);
	}

	private static JsonObject json(JsonObject o, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
					: v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	/** Each entry encrypted as ZipHelper reads it: DESede/CBC/PKCS5Padding, the zip key, the fixed IV. */
	private static byte[] buildZip(Map<String, Item> entries, byte[] key) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, Item> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(desede(key, e.getValue().bytes()));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static byte[] desede(byte[] key, byte[] plain) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)), new IvParameterSpec(IV));
		return cipher.doFinal(plain);
	}

	private String randomKey() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 24; i++) key.append(chars.charAt(random.nextInt(chars.length())));
		return key.toString();
	}

	/** The app's place for a file of this path (DigestUtils.toHashedPath): /ab/cd/<28 hex>.ext. */
	private static String hashedPath(String path) throws GeneralSecurityException {
		String hex = md5(path.getBytes(StandardCharsets.UTF_8));
		return "/" + hex.substring(0, 2) + "/" + hex.substring(2, 4) + "/" + hex.substring(4) + path.substring(path.lastIndexOf('.')).toLowerCase();
	}

	private static String md5(byte[] bytes) throws GeneralSecurityException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** The first file part of a multipart/form-data body (or the first part when none has a file name). */
	private static Part multipart(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!b.find()) return null;
		Part first = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) continue;
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
			Part p = new Part(name.find() ? name.group(1) : null, file.find() ? file.group(1) : null,
					part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1));
			if (p.filename() != null) return p;
			if (first == null) first = p;
		}
		return first;
	}

	private static String contentType(String name) {
		return switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
			case "htm", "html" -> "text/html";
			case "css" -> "text/css";
			case "js" -> "application/javascript";
			case "json" -> "application/json";
			case "txt" -> "text/plain";
			case "pdf" -> "application/pdf";
			default -> "application/octet-stream";
		};
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Whole body, or from the offset of a "Range: bytes=N-" request (206; 416 past the end). */
	private static void sendBytes(HttpExchange ex, byte[] bytes, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : -1;
		if (from >= bytes.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			ex.sendResponseHeaders(416, -1);
			ex.close();
			return;
		}
		if (from >= 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int start = Math.max(from, 0);
		ex.sendResponseHeaders(from >= 0 ? 206 : 200, bytes.length - start == 0 ? -1 : bytes.length - start);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes, start, bytes.length - start);
		}
	}
}
