/*
 * Runs blocking HTTP requests with the Apache client. Static entry points build an
 * HttpRequestParams, createTask registers a task, and runSync runs executeRequest on a worker
 * thread and waits for it by joining in cleanup. executeRequest chooses the request method, sends
 * it, checks the status and turns the body into text, bytes, a file or an open stream according to
 * the ResultType. A static flag blocks new and running requests unless forceRun is set, and the
 * static activeTasks set lets cancelAll cancel every registered task.
 */
package com.pelvilio.base.http;

import android.webkit.MimeTypeMap;

import com.pelvilio.base.classes.LogEntry;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.exceptions.BlinkConnectionException;
import com.pelvilio.base.helpers.DigestUtils;
import com.pelvilio.base.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask {

	/**
	 * Selects what executeRequest keeps from the body: NONE keeps nothing, FILENAME the saved
	 * file, STRING the decoded text, BYTES the raw bytes and STREAM the unread content stream.
	 */
	private enum ResultType {
		NONE,
		FILENAME,
		STRING,
		BYTES,
		STREAM
	}

	/**
	 * When false, createTask refuses new tasks and running read loops stop at their next check,
	 * except for tasks with forceRun.
	 */
	private static boolean requestsEnabled = true;
	/**
	 * Tasks are added by createTask and removed by cleanup, so cancelAll only reaches tasks that
	 * have not yet been cleaned up.
	 */
	private static final Set activeTasks = ConcurrentHashMap.newKeySet();
	/**
	 * A single fair permit that serialises task registration in createTask against the
	 * copy-and-cancel in cancelAll.
	 */
	private static final Semaphore concurrencySemaphore = new Semaphore(1, true);
	/**
	 * Holds the first failure only; recordError ignores later ones, so runSync rethrows the
	 * original cause.
	 */
	private Exception error;
	private HttpRequestParams params;
	private HttpRequestBase request = null;
	private boolean finished = false;
	private boolean cancelled = false;
	private HttpResponseData response = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private Thread thread = null;
	

	private HttpRequestTask(HttpRequestParams params) {
		this.params = params;
	}

	/**
	 * Sends the file as a multipart POST and discards the body; with no listener a plain
	 * MultipartEntity is used.
	 */
	public static void uploadFile(String url, int timeout, File file, boolean forceRun) {
		HttpRequestTask.createTask(
				new HttpRequestParams(url, timeout, file, null, forceRun)
		).runSync(ResultType.NONE);
	}
	
	public static String uploadFile(String url, int timeout, File file,
									ProgressNotifier listener,
									HashMap formFields) {
		// The file field name comes from the URL: one containing "upload_swf" gets "Filedata", any
		// other gets "files", replacing the default "data".
		HttpRequestParams reqParams = new HttpRequestParams(url, timeout, file,
															listener, false, formFields);
		
		// Especificar un nombre de campo para el archivo en url
		if (url != null && url.contains("upload_swf")) {
			reqParams.setFieldName("Filedata");
		} else {
			reqParams.setFieldName("files");
		}
		
		// Returns the body as text decoded with the platform default charset, or rethrows the
		// first error raised during the request.
		String response = HttpRequestTask.createTask(
				reqParams
		).runSync(ResultType.STRING).text;
		
		DebugLog.debug("Response uploadFile: " + response);
		
		return response;
	}

	public static void cancelAll() {
		try {
			// Taking the same permit as createTask means no task can register while the set is
			// copied; if interrupted while waiting, nothing is cancelled.
			concurrencySemaphore.acquire();
		} catch (InterruptedException e) {
			return;
		}
		// Cancelling goes through a copy because cancel calls cleanup, which removes the task from
		// activeTasks.
		HashSet copy = new HashSet(activeTasks);
		Iterator it = copy.iterator();
		while (it.hasNext()) {
			HttpRequestTask tmpTask = (HttpRequestTask) it.next();
			tmpTask.cancel();
		}
		concurrencySemaphore.release();
	}

	/**
	 * The method is chosen in this order: a file gives a multipart POST, method "HEAD" gives HEAD,
	 * non-empty formFields give a URL-encoded POST, and anything else is a GET.
	 */
	private void executeRequest(final ResultType type) throws Exception {
		String urlDebug = maskPassword(this.params.url);
		DebugLog.verbose("HTTP " + type.name() + " " + urlDebug);
		DefaultHttpClient client = createClient();
		HttpParams httpParams = client.getParams();

		long currentSize = 0;
		String tempPartialFilename = null;
		HttpRequestParams reqParams = this.params;
		// Si es necesario enviar un archivo hacemos un POST
		if (reqParams.file != null) {
			request = new HttpPost(this.params.url);

			MultipartEntity entity;
			// With a listener, the entity reports upload progress against the file length.
			if (reqParams.progressListener != null) {
				long totalBytes = reqParams.file.length();
				entity = new ProgressMultipartEntity(reqParams.progressListener, totalBytes);
			} else {
				entity = new MultipartEntity();
			}

			String mime = getMimeType();
			// Agregar campos tipo formulario
			if (reqParams.formFields != null && !reqParams.formFields.isEmpty()) {
				// Each form field is sent as a UTF-8 text/plain part, added ahead of the file
				// part.
				for (String key : (Set<String>) reqParams.formFields.keySet()) {
					Charset encode_as = StandardCharsets.UTF_8;
					entity.addPart(key, new StringBody((String) reqParams.formFields.get(key),
												"text/plain",
												encode_as));
				}
			}
			
			final FileBody fileToUpload = new FileBody(reqParams.file, mime);

			// Se coloca el archivo en un campo, con un nombre identificador para la API
			entity.addPart(reqParams.getFieldName() , fileToUpload);

			((HttpPost) request).setEntity(entity);
		} else {
			if ("HEAD".equals(reqParams.method)) {
				DebugLog.verbose("Is HEAD");
				request = new HttpHead(this.params.url);
			} else {
				// Si hay campos de formulario se usa POST
				if (reqParams.formFields != null && !reqParams.formFields.isEmpty()) {
					request = new HttpPost(this.params.url);
					List<NameValuePair> nameValuePairs = new ArrayList<>();
					//Agregar los parametros
					for (String key : (Set<String>) reqParams.formFields.keySet()) {
						nameValuePairs.add( new BasicNameValuePair(key, (String) reqParams.formFields.get(key)));
					}
					((HttpPost) request).setEntity( new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				} else {
					request = new HttpGet(this.params.url);
				}
			}
		}
		HttpHost proxy = BlinkApp.getProxyHost();
		if(proxy != null) {
			httpParams.setParameter("http.route.default-proxy", proxy);
		}
		// Connecting may take at most 5000 ms whatever the caller's timeout is; timeoutMs only
		// bounds the wait for data on the socket.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, this.params.timeoutMs);
		httpParams.setParameter("x-ms-version", "2011-08-18");

		// Downloads are written to outputPath plus ".tmp"; if that file exists from an earlier
		// attempt its length becomes the resume offset, so a 1000-byte .tmp sends "bytes=1000-".
		if (this.params.outputPath != null) {
			tempPartialFilename = this.params.outputPath + ".tmp";
			File partialFile = new File(tempPartialFilename);
			if (partialFile.exists()) {
				currentSize = partialFile.length();
				DebugLog.verbose("Continuar descarga en byte: " + currentSize);
				request.addHeader("range", "bytes=" + currentSize + "-");
			}
		} else {
			// A caller range is used only when not downloading to a file, so it never competes
			// with the resume header.
			String range = this.params.range;
			if (range != null && !this.params.range.isEmpty()) {
				request.addHeader("range", this.params.range);
			}
		}

		// Checked before sending, so a task cancelled or blocked after registration never opens a
		// connection.
		if (this.cancelled || !this.canProceed()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException("Descarga abortada " + urlDebug);
		}
		// Agregar encabezados
		if (this.params.headers != null) {
			Set<Map.Entry<String, String>> headers = this.params.headers.entrySet();
			// Quitar encabezados que podrían provocar conflictos
			for (Map.Entry<String, String> entrada : headers) {
				// Only these exact spellings are dropped; other casings of the same names are
				// passed through.
				if (!entrada.getKey().equals("host") && 
					!entrada.getKey().equals("Host") && 
					!entrada.getKey().equals("Content-Length") && 
					!entrada.getKey().equals("content-length") &&
					!entrada.getKey().equals("range") &&
					!entrada.getKey().equals("Range")) {
					this.request.addHeader(entrada.getKey(), entrada.getValue());
				}
			}
		}
		HttpResponse httpResponse = client.execute(this.request);
		// cancel aborts the request from another thread, which can leave execute returning on an
		// aborted request.
		if (this.request.isAborted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException("Descarga abortada " + urlDebug);
		}
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		DebugLog.verbose("Status result:" + statusCode + " url:" + urlDebug);
		// 416 means the resume offset cannot be served, so the .tmp is deleted and the next
		// attempt starts from zero; this attempt still fails below.
		if (statusCode == 416 && tempPartialFilename != null) {
			new File(tempPartialFilename).delete();
		}
		// 200 OK; 206 Partial Content; 304 Not Modified
		if (statusCode != 200 && statusCode != 206 && statusCode != 304) {
			// Any status other than 200, 206 or 304 aborts the connection and fails with the
			// status code attached; a 404 is also logged with reqParams.url.
			this.request.abort();
			if (statusCode == 404) {
				LogEntry.logNotFound(reqParams.url);
			}
			throw new BlinkConnectionException("Respuesta http: " +
							String.valueOf(httpResponse.getStatusLine()) + ": " + urlDebug +
							" status:" + statusCode, statusCode);
		}
		// Only a 206 continues the .tmp; with 200 the server sent the whole body, so the offset
		// returns to zero and the file is rewritten from the start.
		if (statusCode != 206) {
			currentSize = 0;
		}
		String contentLengthStr = getHeader(httpResponse, "Content-Length");
		// -1 marks a missing Content-Length, which turns off progress reporting below.
		final long finalLength = contentLengthStr != null ? Long.parseLong(contentLengthStr) : -1;
		String contentType = getHeader(httpResponse, "Content-Type");
		final InputStream inputStreamLocal;
		// HEAD and 304 responses carry no body, so no stream is taken.
		if ("HEAD".equals(reqParams.method) || statusCode == 304) {
			inputStreamLocal = null;
		} else {
			inputStreamLocal = httpResponse.getEntity().getContent();
		}
		// The stream is returned unread and open; reading and closing it is left to the caller.
		if (type == ResultType.STREAM) {
			this.response = new HttpResponseData(inputStreamLocal, contentType, finalLength);
			this.response.setStatus(statusCode, httpResponse.getStatusLine().getReasonPhrase());
			copyHeaders(httpResponse, this.response.headers);
			return;
		}
		byte buffer[] = new byte[1024];
		int loaded = 0;
		if (this.params.outputPath == null) {
			// A hash can only be checked on a saved file, so asking for one with an in-memory
			// result fails.
			if (this.params.expectedHash != null) {
				throw new Exception("El cálculo de hash es sólo válido para la descarga de archivos");
			}
			this.outputStream = new ByteArrayOutputStream();
			long bytesRead = 0;
			while ((loaded = inputStreamLocal.read(buffer)) >= 0) {
				if (this.cancelled || !this.canProceed()) {
					Thread.currentThread().interrupt();
					throw new InterruptedException("Descarga abortada " + urlDebug);
				}
				// Only STRING and BYTES keep data; for NONE the body is read and dropped.
				switch (type){
					case STRING:
						this.outputStream.write(buffer, 0, loaded);
						break;
					case BYTES:
						this.outputStream.write(buffer, 0, loaded);
						break;
					case STREAM:
						break;
				}
				// Progress is bytes read over Content-Length, so 512 of 2048 bytes reports 25.
				if (finalLength > 0) {
					bytesRead += loaded;
					int percent = (int) ((bytesRead * 100) / finalLength);
					if (this.params.listener != null) {
						this.params.listener.setProgress(percent);
					}
				}
			}
			inputStreamLocal.close();
			this.outputStream.close();
			if (type == ResultType.STRING) {
				// toString decodes with the platform default charset, not the charset from
				// Content-Type.
				this.response = new HttpResponseData(this.outputStream.toString());
			} else if (type == ResultType.BYTES) {
				this.response = new HttpResponseData(((ByteArrayOutputStream)this.outputStream).toByteArray());
			}
		} else {
			File partialFile = new File(tempPartialFilename);
			// Creates any missing parent directories of outputPath before opening the .tmp.
			partialFile.getParentFile().mkdirs();
			// Appends only when resuming after a 206; otherwise any old .tmp is truncated.
			this.outputStream = new FileOutputStream(partialFile, currentSize != 0);
			
			long bytesRead = 0;
			while ((loaded = inputStreamLocal.read(buffer)) >= 0) {
				if (this.cancelled || !this.canProceed()) {
					Thread.currentThread().interrupt();
					throw new InterruptedException("Descarga abortada " + urlDebug);
				}
				this.outputStream.write(buffer, 0, loaded);
				if (finalLength > 0) {
					bytesRead += loaded;
					int percent = (int) ((bytesRead * 100) / finalLength);
					if (this.params.listener != null) {
						this.params.listener.setProgress(percent);
					}
				}
			}
			inputStreamLocal.close();
			this.outputStream.close();
			String calculatedHash;
			if (this.params.expectedHash != null) {
				// The length of expectedHash picks the digest of the .tmp just written: 32 characters
				// means md5OfFile, and 40 means sha1OfFile. Any other length fails the download.
				if (this.params.expectedHash.length() == 32) {
					calculatedHash = DigestUtils.md5OfFile(tempPartialFilename);
				} else if (this.params.expectedHash.length() == 40) {
					calculatedHash = DigestUtils.sha1OfFile(tempPartialFilename);
				} else {
					throw new Exception("Hash '" + this.params.expectedHash + "' no válido para " + urlDebug);
				}
				if (!this.params.expectedHash.equals(calculatedHash)) {
					if (calculatedHash == null) {
						calculatedHash = "null";
					}
					throw new Exception("El hash '" + calculatedHash + "' no es igual a '" + this.params.expectedHash + "' en el archivo " + urlDebug);
				}
			}
			// The checked .tmp replaces any file at outputPath; a failed hash or an abort throws
			// before this point, leaving the earlier file in place.
			File outFile = new File(this.params.outputPath);
			if (outFile.exists()) {
				outFile.delete();
			}
			partialFile.renameTo(outFile);
			if (type == ResultType.FILENAME) {
				this.response = new HttpResponseData(outFile);
			}
		}

		// Status and content type are attached only when a result was built, so for NONE runSync
		// returns null.
		if (this.response != null) {
			this.response.parseContentType(contentType);
			this.response.setStatus(statusCode, httpResponse.getStatusLine().getReasonPhrase());
		}
		this.finished = true;
	}

	/**
	 * Transfer-Encoding is skipped because the client's content stream is already de-chunked; a
	 * repeated header name keeps its last value in the map.
	 */
	private void copyHeaders(HttpResponse httpResponse, HashMap headers) {
		Header[] allHeaders = httpResponse.getAllHeaders();
		for (Header current : allHeaders) {
			if (!current.getName().equals("Transfer-Encoding")) {
				headers.put(current.getName(), current.getValue());
			}
		}
	}

	@SneakyThrows
	private static HttpRequestTask createTask(HttpRequestParams params) {
		// The permit is held across the allowed check and registration, so cancelAll sees either
		// no task or a registered one. A refusal throws InterruptedException through SneakyThrows
		// and sets the thread's interrupt flag.
		HttpRequestTask task = new HttpRequestTask(params);
		concurrencySemaphore.acquire();
		if (!isAllowed(params)) {
			concurrencySemaphore.release();
			Thread.currentThread().interrupt();
			throw new InterruptedException("Descarga abortada " + maskPassword(params.url));
		}
		activeTasks.add(task);
		concurrencySemaphore.release();
		return task;
	}

	private static String maskPassword(String url) {
		// Hides the value of a "contrasena" query parameter in log and error text; the match stops
		// at the next "&".
		return url.replaceAll("contrasena=([^&]+)", "contrasena=xxxxxxx");
	}

	private void initialize() {
	}

	public static File downloadFile(String url, int timeout, String outputPath) {
		return downloadFileWithHash(url, timeout, outputPath, null, null);
	}
	
	public static File downloadFileWithProgress(String url, int timeout, String outputPath, ProgressNotifier listener) throws Exception {
		return downloadFileWithHash(url, timeout, outputPath, listener, null);
	}

	/**
	 * The hash may be null, or a 32- or 40-character digest as checked in executeRequest.
	 */
	public static File downloadFileWithHash(String url, int timeout, String outputPath, ProgressNotifier listener, String hash) {
		return HttpRequestTask.createTask(
				new HttpRequestParams(url, timeout, outputPath, listener, hash)
		).runSync(ResultType.FILENAME).file;
	}

	public static void sendRequestSimple(String url, int timeout) {
		HttpRequestTask.sendRequest(url, timeout, false);
	}

	/**
	 * Sends a GET and discards the body; forceRun lets it run while requests are disabled.
	 */
	public static void sendRequest(String url, int timeout, boolean forceRun) {
		HttpRequestTask.createTask(
				new HttpRequestParams(url, timeout, forceRun)
		).runSync(ResultType.NONE);
	}

	/**
	 * Runs from runSync right after the worker starts and from cancel on other threads; when
	 * cancelled it aborts the request first so the blocked read fails and the join below can
	 * finish.
	 */
	private void cleanup(){
		if (this.cancelled) {
			if (this.request != null) {
				this.request.abort();
			}
		}
		// Esperar a que el thread termine
		if (this.thread != null && this.thread.isAlive()) {
			try{
				// This join is what makes runSync block until executeRequest ends.
				this.thread.join();
			} catch (InterruptedException ex){
				this.recordError(ex);
			}
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				this.recordError(e);
			}
		}
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				this.recordError(e);
			}
		}
		// Marks the task done, so another runSync throws, and unregisters it from cancelAll.
		this.finished = true;
		activeTasks.remove(this);
	}

	public static JSONObject getJson(String url, int timeout) throws Exception {
		String text = getString(url, timeout);
		// The text must hold a JSON object; JSONObject throws JSONException otherwise.
		return new JSONObject(text);
	}

	private DefaultHttpClient createClient() {
		initialize();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		return httpClient;
	}

	public static HttpResult openStream(String url, int timeout, String range,
										HashMap formFields, String method, HashMap headers) {
		// Non-empty formFields turn this into a POST and method "HEAD" into a HEAD, otherwise a
		// GET.
		HttpRequestParams reqParams = new HttpRequestParams(url, timeout);
		reqParams.range = range;
		reqParams.formFields = formFields;
		reqParams.method = method;
		reqParams.headers = headers;
		HttpResponseData httpResponseData = HttpRequestTask.createTask(reqParams).runSync(ResultType.STREAM);
		HttpResult result = new HttpResult(
			httpResponseData.statusCode,
			httpResponseData.reasonPhrase,
			httpResponseData.stream,
			httpResponseData.contentType,
			httpResponseData.charset,
			httpResponseData.contentLength
		);
		// Headers come from copyHeaders, without Transfer-Encoding.
		result.headers = httpResponseData.headers;
		return result;
	}

	public static String getString(String url, int timeout) throws Exception {
		String stringResult = HttpRequestTask.createTask(
				new HttpRequestParams(url, timeout)
		).runSync(ResultType.STRING).text;
		DebugLog.debug("Respuesta: " + stringResult);
		return stringResult;
	}

	@SneakyThrows
	private HttpResponseData runSync(final ResultType type) {
		// A task is single-use: once finished, by success or cleanup, it cannot run again.
		if (this.finished) {
			throw new IllegalStateException("Sólo se puede ejecutar una vez getSync");
		}
		
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Worker exceptions are stored rather than thrown so runSync can rethrow them
					// on the calling thread.
					HttpRequestTask.this.executeRequest(type);
				} catch (Exception error){
					HttpRequestTask.this.recordError(error);
				}
			}
		});
		this.thread.start();
		this.cleanup();
		if(this.error != null){
			// SneakyThrows lets checked exceptions such as InterruptedException or
			// BlinkConnectionException escape without a throws clause.
			throw this.error;
		}
		return this.response;
	}

	private String getHeader(HttpResponse httpResponse, String headerName) {
		// Returns the first value when the header appears more than once, or null when it is
		// absent.
		if (httpResponse.getHeaders(headerName) != null && httpResponse.getHeaders(headerName).length > 0) {
			return httpResponse.getHeaders(headerName)[0].getValue();
		}
		return null;
	}

	private static boolean isAllowed(HttpRequestParams params) {
		// forceRun overrides the global switch both at creation and in the read-loop checks.
		return requestsEnabled || params.forceRun;
	}

	public static void setRequestsEnabled(boolean enabled) {
		// Disabling also stops running downloads at their next buffer, since the read loops call
		// canProceed.
		requestsEnabled = enabled;
	}

	private void recordError(Exception error){
		if (this.error == null) {
			this.error = error;
		}
	}

	private String getMimeType() {
		// Matching is case-sensitive on the extension as returned; any unlisted extension is sent
		// as application/zip.
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(this.params.file.getName());
		if ("jpg".equals(fileExtension) || "jpeg".equals(fileExtension) || "gif".equals(fileExtension) || "bpm".equals(fileExtension) || "png".equals(fileExtension))
			return "image/*";
		if ("mp3".equals(fileExtension))
			return "audio/mpeg";
		else
			return "application/zip";
	}

	public void cancel() {
		// The flag is set before cleanup so the worker loop stops at its next check; cleanup then
		// aborts and waits for the worker, and its exceptions are swallowed.
		this.cancelled = true;
		try{
			this.cleanup();
		} catch (Exception e){}
	}

	public boolean canProceed() {
		return HttpRequestTask.isAllowed(this.params);
	}
}
