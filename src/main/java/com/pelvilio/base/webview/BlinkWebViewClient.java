/*
 * Intercepts every navigation and resource request of a WebView and routes it to one of several
 * outcomes: a command sent to the host's WebViewMessenger, an inline JSON or JavaScript answer, a
 * local file, a download, a block, or the WebView's default loading. Page navigations go through
 * handleUrlLoading, which both shouldOverrideUrlLoading and onPageStarted call. Resource fetches
 * go through shouldInterceptRequest, which tries handleAppRequest, then handleNativeCommand, then
 * the file and blocking rules. Every branch reaches the host through host.getMessenger(), so the
 * host must supply a messenger for as long as this client is attached.
 */
package com.pelvilio.base.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.DownloadItem;
import com.pelvilio.base.classes.RestUrl;
import com.pelvilio.base.classes.RestUrl.RestAction;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.helpers.DigestUtils;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.helpers.MimeTypes;
import com.pelvilio.base.helpers.ParseUtils;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlinkWebViewClient extends WebViewClient
{

	/**
	 * Receives all commands and lifecycle callbacks through its messenger; drmStatus is answered
	 * only when this host is a WebViewHolder.
	 */
	private WebViewHandler host;
	private boolean cacheEnabled;

	public BlinkWebViewClient(final WebViewHandler host, boolean cacheEnabled) {
		super();
		this.host= host;
		this.cacheEnabled= cacheEnabled;
	}

	/**
	 * Has a null mime type, a null encoding and no body. It is returned for handled commands and
	 * for requests that must yield nothing, and because it is non-null it also tells callers the
	 * URL was handled.
	 */
	private WebResourceResponse emptyResponse() {
		return new WebResourceResponse(null, null, new ByteArrayInputStream("".getBytes()));
	}

	/**
	 * Only forceCheckUpdates uses this, so the page receives a text/html body of OK instead of an
	 * empty one.
	 */
	private WebResourceResponse okResponse() {
		return new WebResourceResponse("text/html", null, new ByteArrayInputStream("OK".getBytes()));
	}

	/**
	 * Files whose extension DigestUtils recognises are decrypted fully into memory with the user's
	 * decrypted key; other files are streamed. A missing or unopenable file yields emptyResponse,
	 * never null.
	 */
	private WebResourceResponse loadLocalFile(String file) {
		if (FileUtils.fileExists(file)) {
			String mime= MimeTypes.mimeFromPath(file);
			if (DigestUtils.hasKnownExtension(file)) {
				// decryptFileToBytes is passed the bytes of the path string, not the file
				// contents.
				byte[] bytes= BlinkApp.decryptFileToBytes(file.getBytes(), BlinkApp.getInstance().userData.getDecryptedKey());
				return new WebResourceResponse(mime, null, new ByteArrayInputStream(bytes));
			} else {
				try {
					// The WebView reads this stream after the method returns, so it is not closed
					// here.
					return new WebResourceResponse(mime, null, new FileInputStream(file));
				} catch (FileNotFoundException ex) {
					DebugLog.logException(ex, null, false);
				}
			}
		}
		return emptyResponse();
	}

	/**
	 * Returns false only when the WebView reports a non-null current URL that differs from url. A
	 * null current URL, or any exception from getUrl, counts as the same URL. Example: current
	 * a/x.html and url a/y.html gives false, so callers open it.
	 */
	private boolean isSameUrl(String url, WebView view) {
		String prevUrl = null;
		try {
			prevUrl = view.getUrl();
		}
		catch (Exception ex) {
			return true;
		}

		// Si estoy leyendo el mismo libro, lo ignoro
		if (prevUrl != null && !prevUrl.equals(url)) {
			return false;
		}
		return true;
	}

	// Manejo de comandos de controlador de aplicación. Devuelve una respuesta si la url es un comando, null si no lo es.
	private WebResourceResponse handleNativeCommand (RestUrl r) {
		if (r == null) return (null);

		WebViewMessenger msgr= host.getMessenger();
		RestAction action= r.getAction();

		if (action == RestAction.setParam) {
			String key= r.getQueryParam("name");
			String val= r.getQueryParam("value");
			// A setting is stored only when both name and value are non-empty, and each change is
			// persisted at once with DbManager.saveSession.
			if (!key.isEmpty() && !val.isEmpty()) {
				BlinkApp.getInstance().userData.settings.put(key, val);
				DbManager.saveSession();
			}
			return emptyResponse();
		} else if (action == RestAction.delParam) {
			String key= r.getQueryParam("name");
			if (!key.isEmpty()) {
				BlinkApp.getInstance().userData.settings.remove(key);
				DbManager.saveSession();
			}
			return emptyResponse();
		} else if (action == RestAction.audio) {
			// The media action below also routes here.
			msgr.showAudio(r.getQueryParam("url"), r.getQueryParam("transcripts"));
			return emptyResponse();
		} else if (action == RestAction.video) {
			msgr.showVideo(r.getQueryParam("url"));
			return emptyResponse();
		} else if (action == RestAction.image) {
			boolean showActionBar = false;
			String actionStr = r.getQueryParam("showActionBarInThisWindow");
			// Only the exact string 1 turns the action bar on; any other value or a missing one
			// leaves it off.
			if (actionStr != null && actionStr.equals("1")) {
				showActionBar = true;
			}
			msgr.showImage(r.getQueryParam("url"), showActionBar);
			return emptyResponse();
		} else if (action == RestAction.setButton) {
			msgr.setButton(r.getQueryParam("button"));
			return emptyResponse();
		} else if (action == RestAction.exit) {
			msgr.exit();
			return emptyResponse();
		} else if (action == RestAction.photo) {
			msgr.choosePicture();
			return emptyResponse();
		} else if (action == RestAction.openUrl) {
			String url= r.getQueryParam("url");

			// Si la url no tiene schema, se la fijo.
			if (!url.startsWith("http")) {
				// Example: a path such as /x gets the server base prepended, while any url already
				// starting with http, https included, is kept as is.
				url= UrlHelper.withServerBase(url);
			}

			// URLs that the bridge reports as isLibro open through showLibro and ignore the window
			// options below.
			if (BridgeLoader.loadBridge().isLibro(url)) {
				msgr.showLibro(url);
			} else {
				String allowOrientationChangeStr = r.getQueryParam("allowOrientationChange");
				boolean allowOrientationChange = false;
				if (allowOrientationChangeStr != null && allowOrientationChangeStr.equals("1")) {
					allowOrientationChange = true;
				}
				String mode = r.getQueryParam("mode");
				// Boolean.parseBoolean is true only for the text true in any letter case, so a
				// value of 1 here gives false, unlike the 1-style flags around it.
				boolean register = Boolean.parseBoolean(r.getQueryParam("register"));
				boolean showActionBar = false;
				String actionStr = r.getQueryParam("showActionBarInThisWindow");
				if (actionStr != null && actionStr.equals("1")) {
					showActionBar = true;
				}
				msgr.showExternalUrl(url, allowOrientationChange, mode, register, showActionBar);
			}
			return emptyResponse();
		} else if (action == RestAction.updateoffline) {
			msgr.forceLms(r.getQueryParam("url"), r.getQueryParam("section"), false);
			return emptyResponse();
		} else if (action == RestAction.updateofflineWithoutReload) {
			DebugLog.debug("--->rest updateoffLineWithoutReload");
			msgr.forceLms(null, null, true);
			return emptyResponse();
		} else if (action == RestAction.media ) {
			msgr.showAudio(r.getQueryParam("url"), r.getQueryParam("transcripts"));
			return emptyResponse();
		} else if (action == RestAction.alert ) {
			msgr.alert(r.getQueryParam("msg"), r.getQueryParam("title"));
			return emptyResponse();
		} else if (action == RestAction.login) {
			msgr.doLogin(r.getQueryParam("userToken"), Integer.parseInt(r.getQueryParam("userId")));
			return emptyResponse();
		} else if (action == RestAction.showWebView) {
			msgr.showWebView(Integer.parseInt(r.getQueryParam("state")));
			return emptyResponse();
		} else if (action == RestAction.openPDF) {
			Integer page= ParseUtils.parseIntOrNull(r.getQueryParam("page"));
			String mode= r.getQueryParam("mode");
			String url = r.getQueryParam("url");
			String urlBack = null;
			// An empty urlBack is passed on as null, so the messenger receives no back target.
			if (!r.getQueryParam("urlBack").equals("")  ) {
				urlBack= r.getQueryParam("urlBack");
			}
			Integer pageBack = ParseUtils.parseIntOrNull(r.getQueryParam("pageBack"));
			msgr.openPdf(url, page, mode, Boolean.parseBoolean(r.getQueryParam("from_related")), urlBack, pageBack);
			return emptyResponse();
		} else if (action == RestAction.searchWordInDictionary) {
			msgr.searchWordInDictionary(r.getQueryParam("search"));
			return emptyResponse();
		} else if (action == RestAction.openUrlInExternalWindow) {
			msgr.openUrlInExternalWindow(r.getQueryParam("url"));
			return emptyResponse();
		} else if (action == RestAction.closeWindow) {
			msgr.closeWindow();
			return emptyResponse();
		} else if (action == RestAction.forceCheckUpdates) {
			msgr.forceCheckUpdates();
			// forceCheckUpdates is the only command that answers OK.
			return okResponse();
		} else if (action == RestAction.saveAudio) {
			msgr.saveAudio(r.getQueryParam("name"), r.getQueryParam("script"), Integer.parseInt(r.getQueryParam("maxsecs")), r.getQueryParam("callback"), r.getQueryParam("id"), r.getQueryParam("idActivity"));
			return emptyResponse();
		} else if (action == RestAction.saveImage) {
			String script = r.getQueryParam("script");
			DebugLog.info("BWenViewClient getParam(callback): " + r.getQueryParam("callback"));
			msgr.saveImage(script, r.getQueryParam("callback"));
			return emptyResponse();
		} else if (r.getAction() == RestAction.status) {
			JSONArray jArray = new JSONArray();
			if(!SelectiveDownloadManager.getInstance().isSelectiveEnabled()) {
				JSONObject jObj = new JSONObject();
				try {
					jObj.put(SelectiveDownloadManager.STATUS_ERROR, SelectiveDownloadManager.STATUS_NOT_SUPPORTED);
				} catch (JSONException ex) {
					DebugLog.error("error creating json status error");
				}
				return new WebResourceResponse("application/json", null, new ByteArrayInputStream(jObj.toString().getBytes()));
			}
			Set<Map.Entry<Integer,DownloadItem>> it = SelectiveDownloadManager.getInstance().getElements().entrySet();
			for (Map.Entry<Integer, DownloadItem> elem : it) {
				DownloadItem item = elem.getValue();
				JSONObject jObj = new JSONObject();
				JSONObject jStatus = new JSONObject();
				try {
					jObj.put("elem", item.getKind().ordinal());
					jObj.put("elemId", item.getId());
					jObj.put("downloadType", item.getMode().ordinal());
					jStatus.put("value", item.getProgress());
					jStatus.put("code", item.getDisplayState());
					jStatus.put("phase", item.getPhase());
					jStatus.put("error", item.getError());
					jObj.put("status", jStatus);
				} catch (Exception ex) {
					DebugLog.error("Error making status json");
					JSONObject jError = new JSONObject();
					try {
						jError.put(SelectiveDownloadManager.STATUS_ERROR, SelectiveDownloadManager.STATUS_FATAL);
					} catch (JSONException ex2) {
						DebugLog.error("error creating json status error");
					}
					return new WebResourceResponse("application/json", null, new ByteArrayInputStream(jError.toString().getBytes()));
				}
				jArray.put(jObj);
			}
			DebugLog.verbose("--->status: " + jArray.toString());
			return new WebResourceResponse("application/json", null, new ByteArrayInputStream(jArray.toString().getBytes()));
		} else if (action == RestAction.offlinePackageDownload) {
			msgr.offlinePackageDownload(Integer.parseInt(r.getQueryParam("elemId")), Integer.parseInt(r.getQueryParam("elem")), Integer.parseInt(r.getQueryParam("downloadType")));
			return emptyResponse();
		} else if (action == RestAction.offlinePackageDownloadStop) {
			msgr.offlinePackageDownloadStop(Integer.parseInt(r.getQueryParam("elemId")), Integer.parseInt(r.getQueryParam("elem")));
			return emptyResponse();
		} else if (action == RestAction.offlinePackageUninstall) {
			msgr.offlinePackageUninstall(Integer.parseInt(r.getQueryParam("elemId")), Integer.parseInt(r.getQueryParam("elem")));
			return emptyResponse();
		} else if (action == RestAction.offlinePackagePauseDownload) {
			msgr.offlinePackagePause(Integer.parseInt(r.getQueryParam("elemId")), Integer.parseInt(r.getQueryParam("elem")));
			return emptyResponse();
		} else if (action == RestAction.offlinePackageContinueDownload) {
			msgr.offlinePackageContinue(Integer.parseInt(r.getQueryParam("elemId")), Integer.parseInt(r.getQueryParam("elem")));
			return emptyResponse();
		} else if (action == RestAction.openQR) {
			msgr.openQr();
			return emptyResponse();
		} else if (action == RestAction.goToTab) {
			msgr.goToTab(r.getQueryParam("tabid"));
			return emptyResponse();
		} else if (action == RestAction.closeAudio) {
			msgr.closeAudio();
			return emptyResponse();
		} else if (action == RestAction.openUrlEmbeddedNative) {
			msgr.openUrlEmbeddedNative(r.getQueryParam("url"));
			return emptyResponse();
		}

		return (null);
	}

	/**
	 * Answers read-only queries from the page with generated content. It returns null for any
	 * other action, and shouldInterceptRequest then tries the URL as a native command.
	 */
	private WebResourceResponse handleAppRequest (RestUrl r) {
		BlinkApp app= BlinkApp.getInstance();
		if (r == null) return null;

		RestAction action= r.getAction();
		if (action == RestAction.version) {
			// Served as a script that defines a global object, for example var
			// app={"name":"androidapp","device":"...","version":4.4,"port":N}; a page that
			// includes it can read the local server port.
			String js = "var app=" +
				"{\"name\":\"androidapp\"," +
				"\"device\":\"" + app.getDeviceType().toString() + "\"," +
				"\"version\":4.4," +
				"\"port\":" + BlinkApp.getInstance().getLocalServerPort() + "}" + ";";
			return (new WebResourceResponse("text/javascript", null, new ByteArrayInputStream(js.getBytes())));
		}

		if (action == RestAction.getParam) {
			String key= r.getQueryParam("name");
			// The cast assumes the setting is stored as a String. A missing key gives null, and
			// org.json's put removes the key on a null value, so the page receives {}.
			String jsonVal= (String) app.userData.settings.get(key);
			JSONObject jret= new JSONObject();
			try {
				jret.put("value", jsonVal);
			} catch(JSONException ex) {
				DebugLog.logException(ex, "Error al crear json", true);
				ex.printStackTrace();
			}
			return (new WebResourceResponse("application/json", null, new ByteArrayInputStream(jret.toString().getBytes())));
		}

		if (action == RestAction.connection) {
			JSONObject jret= new JSONObject();
			try {
				// Connectivity is sent as the number 1 or 0, not a boolean.
				jret.put("connected", app.isConnected() ? 1 : 0);
			} catch (JSONException ex) {
				DebugLog.logException(ex, "rest/connection", true);
			}
			return (new WebResourceResponse("application/json", null, new ByteArrayInputStream(jret.toString().getBytes())));
		}

		if (action == RestAction.drmStatus) {
			DebugLog.verbose("--->rest drmstatus");
			// Other host types fall through to return null. Every value below is sent as a string,
			// and new_messages is always "0".
			if (host instanceof WebViewHolder) {
				ContentUpdater contentUpdater= ContentUpdater.getInstance();
				String contentUpdaterStatus= String.valueOf(contentUpdater.getResultCode());
				String progress= String.valueOf(contentUpdater.getProgress());
				String defaultMsg= contentUpdater.getStatusText();
				JSONObject jsonResponse= new JSONObject();

				try {
					jsonResponse.put("new_messages", "0");
					jsonResponse.put("status", contentUpdaterStatus);
					jsonResponse.put("value", progress);
					jsonResponse.put("msg", defaultMsg);
				} catch (JSONException ex) {
					DebugLog.error("Creating drmStatus json" + ex.getMessage());
				}
				DebugLog.debug("--->json to send: " + jsonResponse.toString());
				return (new WebResourceResponse("application/json", null, new ByteArrayInputStream(jsonResponse.toString().getBytes())));
			}
		}

		return null;
	}

	/**
	 * Returns true when the app takes over the navigation and false to let the WebView load it.
	 * Checks run in a fixed order and the first match wins, so moving a check changes which rule
	 * applies to a URL.
	 */
	private boolean handleUrlLoading (WebView view, String url) {
		WebViewMessenger msgr= host.getMessenger();

		// These schemes are never intercepted, so inline and generated content loads normally.
		if (url.startsWith("data:") || url.startsWith("about:") || url.startsWith("blob:")) {
			return false;
		}

		DebugLog.verbose("loadUrl " + url);
		if (url.startsWith("mailto:")) {
			msgr.onShowEmail(url);
			return true;
		}

		RestUrl r= RestUrl.parse(url);
		// This call has already run the command; stopLoading keeps the WebView from loading the
		// command URL as a page.
		if (handleNativeCommand(r) != null) {
			view.stopLoading();
			return true;
		}

		if (UrlHelper.isShortString(url)) {
			return true;
		}

		// isSameUrl keeps the libro already on screen from being reopened.
		if (BridgeLoader.loadBridge().isLibro(url) && !isSameUrl(url, view)) {
			view.stopLoading();
			msgr.showLibro(url);
			return true;
		}

		// Navigation continues only when isNotSpecialExtension is true; otherwise it is cancelled
		// and reported to the messenger.
		if (!UrlHelper.isNotSpecialExtension(url)) {
			view.stopLoading();
			msgr.onShowInvalidExtension(url);
			return true;
		}

		// Si se debe bloquear en webviews, regreso
		if (BlinkApp.getInstance().getUrlBlocker().isUrlBlocked(url)) {
			view.stopLoading();
			DebugLog.debug("url blocked in webview:" + url);
			return true;
		}

		// Convierto la url a su equivalente en una url de archivo local.
		String localfile = UrlHelper.toLocalFilePath(url);
		// For an internal host with a local copy, navigation restarts on toAbsoluteUrl(url), and
		// returning true drops the original load.
		if (UrlHelper.isInternalHost(url)) {
			if (FileUtils.fileExists(localfile)) {
				view.stopLoading();
				url = UrlHelper.toAbsoluteUrl(url);
				view.loadUrl(url);
				return true;
			}
			// Si el archivo no existe y el host es interno, le agrego los datos de sesion a la url.
			url = UrlHelper.addSessionParams(url);
		}

		// An HTTP URL other than the current page is always loaded here, or replaced by
		// requireConnection when offline. The current page and non-HTTP URLs go to the else
		// branch.
		if (UrlHelper.isHttpUrl(url) && !isSameUrl(url, view)) {
			if (!BlinkApp.getInstance().isConnected()) {
				msgr.requireConnection();
				return true;
			}
			// Cargo la url si estoy conectado.
			view.stopLoading();
			view.loadUrl(url);
			return true;
		}
		else {
			// Si el archivo no existe en el dispositivo y no hay conexion...
			if (!FileUtils.fileExists(localfile) && !BlinkApp.getInstance().isConnected()) {
				view.stopLoading();
				msgr.requireConnection();
				return true;
			}
		}
		// Reached when a local copy exists or the device is online, so the WebView loads the URL
		// unchanged.
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		host.getMessenger().loaded();
	}

	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		if (!handleUrlLoading(view, url)) {
			host.getMessenger().start();
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onReceivedError (WebView view, int code, String desc, String url) {
		super.onReceivedError(view, code, desc, url);
		DebugLog.warning("Error en el webview recibido: " + desc + " (" + code + ") en " + url);
		// The messenger receives only the code and failing URL; desc goes to the log.
		host.getMessenger().error(code, url);
	}

	@Override
	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
		// Any SSL error cancels the load, and no messenger callback is made.
		handler.cancel();
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		super.onScaleChanged(view, oldScale, newScale);
		host.getMessenger().scaleChanged(newScale);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
		DebugLog.verbose("webview request:" + url);

		BlinkApp app= BlinkApp.getInstance();

		if (UrlHelper.isShortString(url)) {
			return (emptyResponse());
		}

		if (url.startsWith("data:") || url.startsWith("about:")) {
			return (super.shouldInterceptRequest(view, url));
		}

		RestUrl r= RestUrl.parse(url);

		// Queries are tried before commands. A URL that matches neither falls through to the
		// avatar, file and blocking rules.
		WebResourceResponse wrr= handleAppRequest(r);
		if (wrr != null) return (wrr);

		wrr= handleNativeCommand(r);
		if (wrr != null) return (wrr);

		
		String localfile = UrlHelper.toLocalFilePath(url);
		// Avatar request - gen user image url
		if (app.userData != null && localfile.contains("/images_gen/u" + app.userData.userId + ".")) {
			String localImageFile = UrlHelper.userImageUrl(app.userData.userId);
			if (FileUtils.fileExists(localImageFile)) {
				return loadLocalFile(localImageFile);
			}
		}

		if (BridgeLoader.loadBridge().isLibro(url)) {
			if (!isSameUrl(url, view)) {
				host.getMessenger().showLibro(url);
				return emptyResponse();
			}
		}

		// Requests continue only when isNotOtherType is true; otherwise an empty answer is
		// returned and the messenger is told.
		if (!UrlHelper.isNotOtherType(url)) {
			host.getMessenger().onShowInvalidExtension(url);
			return emptyResponse();
		}

		// Si no existe el archivo localmente y hay conexion ...
		if (!FileUtils.fileExists(localfile) && app.isConnected() &&
		    UrlHelper.isUserUpload(url) && UrlHelper.isKnownResourceType(url) && UrlHelper.isInternalHost(url)) {
			String urlToDownload = UrlHelper.buildUserUploadUrl(url);
			if(FileUtils.downloadToFile(urlToDownload, localfile)) {
				return loadLocalFile(localfile);
			} else {
				// Si hubo error al descargar.
				return emptyResponse();
			}
		}

		// Si la url se debe bloquear en webview, regreso un vacio.
		if (app.getUrlBlocker().isUrlBlocked(url)) {
			DebugLog.debug("url blocked in webview request:" + url);
			return emptyResponse();
		}

		return (super.shouldInterceptRequest(view, url));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return (handleUrlLoading(view, url));
	}
}
