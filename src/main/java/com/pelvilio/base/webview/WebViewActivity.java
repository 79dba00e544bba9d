/*
 * Provides the base activity that hosts the app's WebView and routes results back into the page.
 * onActivityResult dispatches on request code: it runs a returned script (4), uploads an image and
 * calls the page callback with the server response (5), answers the WebView file chooser through
 * the static filePathCallback (6), and hands a scanned QR URL on (9001).
 * onRequestPermissionsResult opens the file chooser once its permission prompt ends and asks for
 * camera access again for the QR scanner. UpdateCheckHandler turns background sync messages into
 * reloads, toasts, dialogs and badge counts. Subclasses supply the WebView and the page-ready
 * hook.
 */
package com.pelvilio.base.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.activity.ProgressDialogHelper;
import com.pelvilio.base.bridge.AlertManager;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.classes.QrHandler;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.config.AppConfig.DownloadTrigger;
import com.pelvilio.base.config.AppConfig.SyncResult;
import com.pelvilio.base.helpers.LoginRedirectHandler;
import com.pelvilio.base.helpers.MediaCaptureHelper;
import com.pelvilio.base.helpers.PermissionHelper;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.UserSession;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Activity que contiene el WebView en si, tambien contiene su handler de actualizaciones.
 *
 */
abstract public class WebViewActivity extends BaseActivity {
    protected float scale = 0;
    protected ProgressNotifier updateProgress = null;
	protected boolean enabled = true;
	long lastEventTime = 0L;
	final long minEventInterval = 1750L;

	/**Files that are uploaded must be saved in a static variable in order to be used later**/
	private static ValueCallback filePathCallback;

	/**
	 * Hook invoked after the update alert has been shown; does nothing by default.
	 * @param updateAvailable
	 */
	public void onUpdateStateChanged(boolean updateAvailable) {
		
	}


	protected ImageView loadingImage;

	/**
	 * Starts the loading animation once the view has been laid out. Must be called manually.
	 */
	protected void setupLoadingAnimation() {
        // The layout must contain loading_image with an AnimationDrawable background, or the
        // lookup or the cast fails.
        loadingImage = (ImageView) findViewById(IdRes.loading_image);
        final AnimationDrawable animation = (AnimationDrawable) loadingImage.getBackground();
        // The animation is started from a global layout callback, so it begins only after the view
        // tree has been laid out.
        loadingImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
		    	animation.start();
			}
		});
	}

	@Override 
	protected RelativeLayout getContentView() {
		return (RelativeLayout) findViewById(IdRes.content_layout);
	}

	/**
	 * Handler para comprobar si existe una actualización al servicio web de forma asíncrona. Actua basado en los
	 * datos obtenidos del message
	 */
	public static class UpdateCheckHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a finished activity alive; handleMessage
         * drops the message once the activity is gone.
         */
        private final WeakReference activityRef;
        /**
         * Fetched once, when the handler is created.
         */
        AlertManager alertManager = BridgeLoader.loadBridge().getAlertManager();
        public UpdateCheckHandler(final WebViewActivity webActivity) {
			activityRef = new WeakReference(webActivity);
		}
		@Override
		public void handleMessage(Message message) {
			final WebViewActivity activity = (WebViewActivity) activityRef.get();
			if(activity == null){
				return;
			}

			// message.what carries a DownloadTrigger ordinal, and for this trigger the "status"
			// int is a SyncResult ordinal; a status outside SyncResult's range makes values()[...]
			// throw.
			if (message.what == DownloadTrigger.FROM_BUPDATER_TRADITIONAL_DOWNLOAD.ordinal()) {
				SyncResult result = SyncResult.values()[message.getData().getInt("status")];
				if (result == SyncResult.OK) {

					// After a successful sync the page reloads only in responsive layout, and the
					// update dialog shows only when caching is off; its OK button closes
					// activity.dialog.
					if (BlinkApp.getInstance().isResponsiveLayout()) {
						activity.getWebView().reload();
					}

					if (!AppConfig.cacheEnabled) {
						activity.showDialog(activity, activity.getString(StringRes.app_name),
								activity.getString(StringRes.updatemsg), activity.getString(android.R.string.ok), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.dialog.dismiss();
									}
								}, null, null);
					}
				} else if (result == SyncResult.NO_CONNECTION) {
					//No se muestra ningún error si no hay conexión
				} else if (result == SyncResult.NO_UPDATES) {
					Toast.makeText(activity.getApplicationContext(), StringRes.no_updates, Toast.LENGTH_SHORT).show();
				} else if (result == SyncResult.WORKING) {
					Toast.makeText(activity.getApplicationContext(), StringRes.busy_synchronizing, Toast.LENGTH_SHORT).show();
				} else if (result == SyncResult.ABORTED) {
					//the sync was aborted, do nothing
				} else if (result == SyncResult.UPLOADED) {
					Toast.makeText(activity, StringRes.uploaded, Toast.LENGTH_SHORT).show();
				} else if (result == SyncResult.NO_SPACE) {
					// The size saved under zipSize is appended to the localized no-space text.
					SharedPreferences prefs = activity.getSharedPreferences("freeSpacePreference",Context.MODE_PRIVATE);
					String zipSize = prefs.getString("zipSize", "");
					Toast.makeText(activity, activity.getResources().getText(StringRes.no_space_error)+ zipSize, Toast.LENGTH_LONG).show();
					AppLogger.log("blink.checkUpdatesHandler.no.space: " + message);
				} else {
					// Every remaining SyncResult shows the update alert and fires
					// onUpdateStateChanged(true), but only when a user session exists and its
					// layout is not "tmpux".
					UserSession userData = BlinkApp.getInstance().userData;
					if (userData != null && !"tmpux".equals(userData.getLayout())) {
						alertManager.showDialog(activity);
						activity.onUpdateStateChanged(true);
					}
				}
			}else if(message.what == DownloadTrigger.NEW_MESSAGES.ordinal()) {
				 //Show new messages received in the app
				int newMessages = message.getData().getInt("newMessages");
			     // The count goes straight to the app badge.
			     activity.showUnreadCount(newMessages);
			     AppLogger.log("blink.checkUpdatesHandler.new.messages: " + message);
			}else if(message.what == DownloadTrigger.USER_BLOCKED.ordinal()){
				// Messages for a blocked user go to LoginRedirectHandler with this activity.
				LoginRedirectHandler.handleLoginError(message, activity);
			}
			else if(message.what == DownloadTrigger.SET_UPDATE_ELEMENTS.ordinal()){
				ArrayList elementsToUpdate = message.getData().getParcelableArrayList("elementsToCheckUpdate");
				// A new Message is built because the one being handled is still in use by the
				// Looper and cannot be sent again; only the element list is copied into it before
				// it goes to SelectiveDownloadManager.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = DownloadTrigger.SET_UPDATE_ELEMENTS.ordinal();
				data.putParcelableArrayList("elementsToCheckUpdate", elementsToUpdate);
				msg.setData(data);
				AppLogger.log("blink.checkUpdatesHandler.update.elements: " + message);
				SelectiveDownloadManager.getInstance().sendMessage(msg);
			}

		}
	}

	/**
	 * Refresh current page.
	 * @param force
	 * @param webview
	 */
	public void refreshPage(boolean force, WebView webview) {
		// Nothing happens unless force is true and the WebView has a URL loaded; the refresh
		// itself is done by the page's own blink.currentPage.refresh().
		if (force && webview != null && webview.getUrl() != null) {
			WebViewScripts.runScript(webview, "blink.currentPage.refresh()");
		}
	}

	public void setFilePathCallback(ValueCallback filePathCallback) {
		// A callback that is still waiting gets null before it is replaced, so its earlier request
		// is answered as cancelled; passing null therefore only cancels the pending one.
		if (WebViewActivity.filePathCallback != null) {
			WebViewActivity.filePathCallback.onReceiveValue(null);
			WebViewActivity.filePathCallback = null;
		}
		WebViewActivity.filePathCallback = filePathCallback;
	}

	protected abstract WebView getWebView();

    /**
     * Stores the count as the app badge count.
     */
    public void showUnreadCount(int newMessages) {
	        BlinkApp.getInstance().setBadgeCount(newMessages);
	    }

	/**
	 * Expects successCallback in the form name&key=id. Example: "onImage&id=7" with the response
	 * {"a":1} becomes onImage(JSON.parse('{\"a\":1}'),undefined,"7"). With no "=" (idParts has a
	 * single element) or a null callback, the exception is caught and the callback is returned
	 * unchanged.
	 */
	private String formatCallback(String successCallback, String response) {
		String callback;
		try {
			callback = successCallback;
			String[] nameParts = callback.split("&");
			String[] idParts = callback.split("=");
			callback = nameParts[0]+"(JSON.parse('" +escapeJsString(response)+ "'),undefined,\"" +idParts[1]+ "\")";
		}catch(Exception e) {
			DebugLog.error("Error al formatear el callback: "+e.toString());
			DebugLog.debug("Callback formateada: "+ successCallback);
			callback = successCallback;
		}
		return callback;
	}

	/**
	 * Escapes a value so it can sit inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJsString(String value) {
		// String.valueOf turns a null response into the text null, which JSON.parse reads as null.
		// The 16 extra capacity leaves room for a few escapes.
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Backslashes, quotes and line breaks would end or break the literal. U+2028 and
			// U+2029 count as line terminators in JavaScript source.
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\u2028': out.append("\\u2028"); break;
				case '\u2029': out.append("\\u2029"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>') {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.debug("Activity RESULT: " + "resultCode:" + resultCode + " requestCode: " + requestCode);
		switch (requestCode) {
		// Request code 4: the returned activity supplies a script in the jscallback extra, which
		// runs as is in the WebView.
		case 4:
			if (resultCode == RESULT_OK) {
				String successCallback = data.getStringExtra("jscallback");
				DebugLog.debug("jscallback:"+successCallback);
				WebViewScripts.runScript(getWebView(), successCallback);
			}
			break;
			case 5:
				if (resultCode == RESULT_OK) {
					// Get Preferences
					SharedPreferences prefs = getApplication().getSharedPreferences("SaveImagePreferences", getApplication().MODE_PRIVATE); 
					String url = prefs.getString("script", "");
					String successCallback = prefs.getString("callback", "");
					String imageUri = prefs.getString("imageUri", "");
					String target = UrlHelper.buildUrl(url, true);
					File imageFile = new File(imageUri.replace("file://", ""));
					// When the stored file is missing or empty, the intent's own URI is resolved
					// to a path instead. An unresolvable URI or an empty resolved file ends with
					// an error dialog, and only the second case clears the saved preferences.
					if(!imageFile.exists() || imageFile.length() == 0) {
						// We could not get the sambox file, get File directly from the
						// intent data
						Uri uri = data.getData();
						if (uri != null) {
							String fileFromUri = UrlHelper.getFilePathFromUri(getApplicationContext(), uri);
							if(fileFromUri == null) {
								showErrorDialog(StringRes.image_upload_failed);
								return;
							}
							imageFile = new File(fileFromUri);
							if(!imageFile.exists() || imageFile.length() == 0) {
								showErrorDialog(StringRes.missing_image);
								prefs.edit().clear().commit();
								return;
							}
						}	
					}
					// Passed to the upload as its progress notifier and shown before the upload
					// thread starts.
					final ProgressDialogHelper uploadProgressNotifier = new ProgressDialogHelper(this);
					uploadProgressNotifier.start("", "", 0);
					final File uploadedFile = imageFile;
					// The upload runs on its own thread, so the window stays responsive; the dialogs
					// are handled on the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							String response = null;
							// The upload runs off the main thread, so dialog work is posted back
							// with runOnUiThread.
							try {
								response = HttpRequestTask.uploadFile(target, 200, uploadedFile, uploadProgressNotifier, null);
							} catch (Exception e) {
								DebugLog.error("Error uploading image:" + e.getMessage());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showErrorDialog(StringRes.missing_image);
									}
								});
								return;
							} finally {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										uploadProgressNotifier.cancel();
									}
								});
							}
							DebugLog.verbose("Image uploaded, response:" + response);
							// The page callback receives the server response through
							// formatCallback, and the saved preferences are cleared only after
							// that.
							WebViewScripts.runScript(getWebView(), formatCallback(successCallback, response));
							prefs.edit().clear().commit();
						}
					}).start();
				}
				break;
			case 6:
				// Request code 6 answers the WebView file chooser. results stays null on cancel,
				// which the callback treats as no selection. An OK result without data means a
				// photo was taken, so the pending capture URI is sent instead.
				Uri[] results = null;
				//Check that the response is a good one
				Uri fileData = null;
				if (data != null && resultCode == RESULT_OK) {
					fileData = data.getData();
				}
				if (resultCode == RESULT_OK) {
					if (fileData == null) {
						// If there is not data, then we may have taken a photo
						results = new Uri[] { MediaCaptureHelper.getInstance().getPendingImageUri() };
					} else {
						// We got the file from the picker
						results = new Uri[] { fileData };
					}
				}
				// No callback is pending when the process was recreated while the chooser was open.
				if (filePathCallback != null)
					filePathCallback.onReceiveValue(results);
				// Cleared after delivery so the same callback is never answered twice.
				filePathCallback = null;

				break;
		case 9001:
				if (resultCode != RESULT_OK) {
					return;
				}
				// Request code 9001 carries the URL read by the in-app QR scanner; QrHandler acts
				// on it with the WebView.
				String url = data.getStringExtra("url_from_qr");
				DebugLog.info("[QR] url from our own qr scanner: " + url);

				QrHandler.handle(this, getWebView(), url);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 6: /* Photo Picker */
			// Each denied permission gets a toast, camera or file manager, and is logged. An empty
			// grantResults counts as a denial for every permission.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults.length == 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					DebugLog.debug("Permission for " + permissions[i] + " has been denied by user");
					if (permissions[i].equals(Manifest.permission.CAMERA)) {
						Toast.makeText(this, StringRes.camera_permission_denied, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, StringRes.file_manager_permission_denied, Toast.LENGTH_LONG).show();
					}
					DebugLog.logException(new Exception("blink.permission.denied.fileChooser"),"blink.permission.denied.fileChooser"+permissions[i],true);
				} else {
					DebugLog.debug("Permission for " + permissions[i] + " has been granted by user");
				}
			}
			try {
				// The chooser opens with request code 6 whatever was granted, and its result
				// arrives in onActivityResult case 6.
				Intent chooserIntent = MediaCaptureHelper.getInstance().createChooserIntent();
				DebugLog.debug("RequestPermissionsResult chooserIntent:");
				startActivityForResult(Intent.createChooser(chooserIntent, "File Chooser"), 6);
			} catch (ActivityNotFoundException e) {
				// With no app able to handle the chooser, the pending file callback is answered
				// with null so the page is not left waiting.
				setFilePathCallback(null);
				Toast.makeText(this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
				break;
			}
			break;
			case 7: /* QR Scanner */
				// When the QR scanner's camera request is denied or cancelled,
				// PermissionHelper.requestCameraPermission is called again with request code 7.
				if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					DebugLog.debug("Permission has been denied by user");
					PermissionHelper.requestCameraPermission(this, 7, false);
				} else {
					DebugLog.debug("Permission has been granted by user");
				}
		}
	}
	
 	protected void showErrorDialog(int message) {
 		// The dialog is kept in the inherited dialog field so dismissAlert can close it; its OK
 		// button goes through dismissDialog.
 		dialog = BlinkApp.createMessageDialog(this, getString(StringRes.app_name),
	    			 				   getString(message), getString(StringRes.ok), new View.OnClickListener() {
	    						 				    		@Override
	    						 				    		public void onClick(View v) {
	    						 				    			WebViewActivity.dismissDialog(WebViewActivity.this);
	    						 				    			}
	    						 				    }, null, null );
	    }
 	
    private void dismissAlert() {
 		// Dismisses the dialog only while it is still showing, then drops the reference.
 		if(dialog != null && dialog.isShowing()){
   			dialog.dismiss();
   			dialog = null;
    	}
    }
    
    /**
     * Static entry point the anonymous OK listener uses to reach the private dismissAlert.
     */
    static void dismissDialog(WebViewActivity webViewActivity) {
    	webViewActivity.dismissAlert();
    }

	public abstract void onPageReady();

}
