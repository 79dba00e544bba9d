/*
 * Turns commands posted by the web page into native actions on the owning BaseActivity, such as
 * dialogs, audio and video playback, opening activities, email, camera and gallery pickers,
 * dictionary lookups, QR scanning and tab switching. handleMessage maps msg.what to a
 * WebViewCommand and throttles three command kinds. It then lets a subclass claim the message
 * through handleCustomMessage, and otherwise reads that command's Bundle keys and calls the
 * matching method. The activity is held weakly, and handleMessage does nothing once it is gone.
 * Several actions start activities for a result (request codes 9001, 5 and 4) or ask for the
 * camera permission (code 7), so their outcomes arrive in the activity's own result callbacks;
 * saveImage and createImageUri leave the data those callbacks need in the "SaveImagePreferences"
 * preferences.
 */
package com.pelvilio.base.webview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.net.MailTo;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.activity.RecordAudioActivity;
import com.pelvilio.base.activity.VideoActivity;
import com.pelvilio.base.barcodeReader.BarcodeCaptureActivity;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebViewHandler extends Handler {
    /**
     * Built in the constructor around this handler and handed out by getMessenger.
     */
    private WebViewMessenger messenger;
    /**
     * The message dialog created last; dismissDialog dismisses it and clears the field.
     */
    private Dialog dialog;
    /**
     * Weak so that the handler does not by itself keep the activity alive; get() returns null once
     * the activity is collected, which handleMessage checks before dispatching.
     */
    protected final WeakReference activityRef;
    /**
     * Time of the last throttled command that was accepted, in System.currentTimeMillis units; 0
     * lets the first one through.
     */
    protected long lastMessageTime = 0;
    /**
     * Width of the throttle window. With 1750 ms, if a SHOW_AUDIO is accepted at t=10000, one at
     * 11000 is dropped (1000 < 1750) and one at 11750 passes.
     */
    protected final long throttleMillis;

    public WebViewHandler(BaseActivity activity) {
        this.messenger = new WebViewMessenger(this);
        throttleMillis = 1750;
        activityRef = new WeakReference(activity);
    }

    /**
     * Shows a single-button dialog whose accept button only dismisses it; the cancel label and
     * listener are null, so no cancel action is passed.
     */
    private void showMessageDialog(String message) {
        String title = getActivity().getResources().getString(StringRes.dialogTitle);
        String accept = getActivity().getResources().getString(StringRes.dialogAccept);

        showDialog(
                title,
                message,
                accept,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                },
                null,
                null
        );
    }

    /**
     * Does nothing when the activity is already gone; otherwise it keeps the created dialog so
     * dismissDialog can reach it.
     */
    private void showDialog(String title, String message, String acceptLabel, View.OnClickListener acceptListener, String cancelLabel, View.OnClickListener cancelListener) {
        if (getActivity() != null) {
            dialog = BlinkApp.createMessageDialog(getActivity(), title, message, acceptLabel, acceptListener, cancelLabel, cancelListener);
        }
    }

    private void dismissDialog() {
        // Acts only when a dialog exists and is still showing, then drops the reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }


    /**
     * Cierra la ventana
     */
    private void closeWindow() {
        // Closing is done by asking the current activity to refresh its content.
        getActivity().refreshContent();
    }

    /**
     * Fuerza revisar las actualizaciones
     */
    private void forceCheckUpdates() {
        // Only a WebViewActivity reacts to this command, by running its onPageReady again; any
        // other activity ignores it.
        if (!(getActivity() instanceof WebViewActivity))
            return;

        WebViewActivity activity = (WebViewActivity) getActivity();
        activity.onPageReady();
    }

    //region Leer codigos QR / Barcode

    /**
     * Abre nueva ventana de captura de qr de BarcodeCaptureActivity
     */
    private void openQrScanner() {
        // The scanner opens with autofocus on and flash off; its result reaches the activity's
        // onActivityResult under request code 9001.
        Intent intent = new Intent(BlinkApp.getInstance(), BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        getActivity().startActivityForResult(intent, 9001);
    }
    //endregion


    //region Funciones para guardar imagenes (fotos)

    /**
     * Abre un selector para elegir una imagen de la galería o tomar una foto con la cámara.
     * Guarda el script y el callback para avisar cuando se reciba el resultado.
     */
    public void saveImage(String script, String callback) {
        // Records the script and callback so the result handler for request code 5 can tell the
        // page where the chosen image went.
        Context ctx = getActivity();
        SharedPreferences preferences = ctx.getSharedPreferences("SaveImagePreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Clearing must come before createImageUri below, which adds "imageUri" to the same
        // preferences; in the other order the new URI would be wiped.
        editor.clear();
        editor.putString("script", script);
        editor.putString("callback", callback);
        // Written synchronously so the values are stored before the chooser starts.
        editor.commit();

        Intent pickIntent = new Intent();
        pickIntent.setAction(Intent.ACTION_PICK);
        pickIntent.setType("image/*");

        // The camera is told to write into the file prepared by createImageUri instead of
        // returning a thumbnail.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = createImageUri();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // The chooser's main choice is the gallery pick; the camera is added as an extra initial
        // entry through EXTRA_INITIAL_INTENTS.
        Intent chooserIntent = new Intent();
        chooserIntent.setAction(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getActivity().getString(StringRes.imageChooserTitle));

        Intent[] intentsArray = new Intent[1];
        intentsArray[0] = takePhotoIntent;
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsArray);
        // Request code 5 marks this image result for the activity.
        getActivity().startActivityForResult(chooserIntent, 5);
    }

    /**
     * Called for SCALE_CHANGED with the Bundle's "scale" value; does nothing unless overridden.
     */
    public void onScaleChanged(float scale) {
    }
    //endregion


    //region Funciones de la webview que hacen cosas con libros/audios/quizes/rest endpoints
    /**
     * Buscar una palabra en el diccionario
     *
     * @param search palabra a buscar
     */
    public void searchDictionary(String search) {
        // Waits for HttpRequestTask.getString to return, then opens the address from the JSON
        // reply. Going offline or a failed request shows a dialog and opens nothing.
        DebugLog.debug("SEARCH dictionary:" + search);
        String definitionJsonStr = null;

        // Without a connection the user gets a dialog and no request is made.
        if (!BlinkApp.getInstance().isConnected()) {
            showMessageDialog(getActivity().getResources().getString(StringRes.connectionRequired));
            return;
        }

        String url = UrlHelper.buildDictionaryUrl(search);
        DebugLog.debug("URL Final:" + url);

        try {
            definitionJsonStr = HttpRequestTask.getString(url, 7);
        } catch (Exception error) {
            DebugLog.error("Getting dictionary definition:" + error.getMessage());
            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // throw.
            String msg = String.valueOf(error.getMessage());
            // The error is classified by text only: a message containing "404" means not found,
            // one containing "403" means forbidden, and anything else, a null message included,
            // counts as a connection error. definitionJsonStr stays null in every case, so the
            // steps below are skipped.
            if (msg.contains("404")) {
                DebugLog.error("Define 404 not found");
                showMessageDialog(getActivity().getResources().getString(StringRes.dictionaryNotFound));
            } else if (msg.contains("403")) {
                DebugLog.error("Define 403");
                showMessageDialog(getActivity().getResources().getString(StringRes.dictionaryForbidden));
            } else {
                DebugLog.error("Error connecting dictionary");
                showMessageDialog(getActivity().getResources().getString(StringRes.dictionaryConnectionError));
            }
        }

        JSONObject definitionJson = null;
        // A reply that is not valid JSON is logged and leaves definitionJson null.
        if (definitionJsonStr != null) {
            try {
                definitionJson = new JSONObject(definitionJsonStr);
            } catch (JSONException e) {
                DebugLog.error("Getting dictionary definition creating json:" + e.getMessage());
            }
        }


        // Only the reply's "url" field is used. A reply without it makes getString throw, which is
        // logged, and nothing is opened.
        if (definitionJson != null) {

            String location = null;
            try {
                location = definitionJson.getString("url");
            } catch (Exception e) {
                DebugLog.error("Getting url from definitionJson");
            }

            if (location != null) {
                UrlHelper.openUrl(getActivity(),location);
            }
        }
    }

    /**
     * Called for SET_BUTTON with the Bundle's "button" value; does nothing unless overridden.
     */
    public void setButton(String word) {

    }


    //endregion

    /**
     * Carga un audio en el reproductor
     *
     * @param url
     * @param transcripts transcripciones del audio
     */
    public void showAudio(String url, String transcripts) {
        // Resolution order: a local copy wins even when offline. Otherwise, with a connection,
        // user uploads get their upload URL, external URLs stay as they are, and other paths
        // become server URLs. Offline without a local copy, a dialog is shown and nothing plays.
        String audioUrl = url;
        if (UrlHelper.localFileExists(url)) {
            audioUrl = UrlHelper.toLocalFilePath(url);
        } else if (BlinkApp.getInstance().isConnected()) {
            if (UrlHelper.isUserUpload(url)) {
                audioUrl = UrlHelper.buildUserUploadUrl(url);
            } else {
                if (!UrlHelper.isExternalUrl(url)) {
                    audioUrl = UrlHelper.toServerUrl(url);
                }
            }
        } else {
            showMessageDialog(getActivity().getResources().getString(StringRes.connectionRequired));
            return;
        }
        DebugLog.info("Cargar audio: " + audioUrl);
        // The player is created first and used only if creation left it non-null.
        getActivity().initAudioPlayer();
        if (getActivity().audioPlayer != null) {
            getActivity().audioPlayer.open(Uri.parse(audioUrl), true, transcripts);
        }
    }

    public void sendEmail(String mailto) {
        // The mailto string supplies a single recipient, a subject and a body for an ACTION_SEND
        // intent.
        MailTo email = MailTo.parse(mailto);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.getTo()});
        intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
        getActivity().startActivity(intent);

    }

    /**
     * Abrir una actividad desde la Webview1
     *
     * @param url
     * @param allowOrientationChange
     * @param mode "replace": cierra la ventana actual después de abrir la nueva
     * @param register
     */
    public void openActivity(String url, boolean allowOrientationChange, String mode, boolean register, boolean showActionBarInThisWindow) {

        // The flags go to UrlHelper.openActivity in a map under these key names.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("allowOrientationChange", allowOrientationChange);
        params.put("register", register);
        params.put("showActionBarInThisWindow", showActionBarInThisWindow);
        DebugLog.debug("open activity:" + url);
        UrlHelper.openActivity(getActivity(), url, params);
        // A null mode is allowed; only the exact string "replace" triggers closeWindow, which runs
        // after the new activity has been started.
        if (mode != null && mode.equals("replace")) {
            closeWindow();
        }
    }

    /**
     * Same path as openActivity, but orientation change is always allowed and no "register" key is
     * passed.
     */
    public void showImage(String url, boolean showActionBarInThisWindow) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("allowOrientationChange", true);
        params.put("showActionBarInThisWindow", showActionBarInThisWindow);
        UrlHelper.openActivity(getActivity(), url, params);
    }


    /**
     * Abre la URL de una extensión inválida
     *
     * @param url
     */
    public void onShowInvalidExtension(String url) {
        UrlHelper.openUrl(getActivity(), url);

    }


    public void showLibro() {
    }


    /**
     * The URL is resolved exactly as in showAudio; offline without a
     * local copy, only a dialog is shown.
     */
    public void showVideo(String url) {

        String videoUrl = url;
        if (UrlHelper.localFileExists(url)) {
            videoUrl = UrlHelper.toLocalFilePath(url);
        } else if (BlinkApp.getInstance().isConnected()) {
            if (UrlHelper.isUserUpload(url)) {
                videoUrl = UrlHelper.buildUserUploadUrl(url);
            } else {
                if (!UrlHelper.isExternalUrl(url)) {
                    videoUrl = UrlHelper.toServerUrl(url);
                }
            }
        } else {
            showMessageDialog(getActivity().getResources().getString(StringRes.connectionRequired));
            return;
        }
        // VideoActivity receives the resolved address in its "url" extra.
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("url", videoUrl);
        getActivity().startActivity(intent);
    }



    public void showWebView(int state) {
    }


    public void onLoadStarted() {
    }

    //region Funciones de camara de fotos y selector / archivo de imagen

    public void openPictureChooser() {
        // by default nothing handles this
    }

    /**
     * Builds a new file under the "tmp" folder of the app-specific external files directory and
     * returns the Uri the camera should write to. Both the preferences context (getActivity) and
     * the folder owner (BlinkApp's current activity) must be non-null.
     */
    public Uri createImageUri() {
        // Determine Uri of camera image to save.
        Context context = getActivity();
        SharedPreferences preferences = context.getSharedPreferences("SaveImagePreferences", Context.MODE_PRIVATE);
        final Activity mainActivity = BlinkApp.getInstance().getCurrentActivity();
        // Gives names such as BL_<yyyyMMdd>_<HHmmss>.jpg, so two calls within the same second get
        // the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File destFile = new File(mainActivity.getExternalFilesDir(null), "tmp");
        // The folder is created on first use.
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        File photoFile = new File(destFile, "BL_" + timeStamp + ".jpg");
        Uri outputFileUri = UrlHelper.getFileUri(mainActivity, photoFile);

        // The camera writes into this Uri. Its file is persisted as a file:// URI, which the result
        // reads back as a path, until the capture result arrives. It is committed synchronously
        // for the same reason.
        preferences.edit().putString("imageUri", Uri.fromFile(photoFile).toString()).commit();
        return outputFileUri;
    }
    //endregion

    //region Audio
    public void closeAudio() {
        // Called for CLOSE_AUDIO; the activity releases its player.
        getActivity().releaseAudioPlayer();
    }
    //endregion


    public abstract boolean handleCustomMessage(Message message);

    /**
     * Returns null once the activity has been collected; most callers here use the result without
     * checking.
     */
    protected BaseActivity getActivity() {
        return (BaseActivity) this.activityRef.get();

    }

    /**
     * Returns the messenger created in the constructor.
     */
    public WebViewMessenger getMessenger() {
        return messenger;
    }


    /**
     * Called for EXIT; does nothing unless overridden.
     */
    public void onExit() {

    }

    /**
     * Called for LOADED; does nothing unless overridden.
     */
    public void onLoaded() {

    }

    /**
     * Called by the activity once its layout and WebView are set up; does nothing by default.
     */
    public void onViewsReady() {

    }


    /**
     * Called for OFFLINE_PACKAGE_DOWNLOAD_STOP with the Bundle's "elem" and "elem_id"; this and
     * the other offline-package hooks below do nothing unless overridden.
     */
    public void onOfflinePackageDownloadStop(int elem, int elemId) {

    }


    /**
     * Called for FORCE_LMS with the "url", "section" and "fast" values; does nothing unless
     * overridden.
     */
    public void onForceLms(String url, String section, boolean fast) {

    }

    public void selectTab(String id) {
        // Relies on WebViewTabs.create having run; before that, and after destroy, getInstance
        // returns null.
        WebViewTabs.getInstance().selectTab(id);
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called for DO_LOGIN with "userToken" and "userId"; does nothing unless overridden.
     */
    public void onDoLogin(String userToken, int userId) {

    }

    /**
     * Called for ERROR; does nothing unless overridden.
     */
    public void onError() {

    }

    public void onOfflinePackageDownload(int elem, int elemId, int downloadType) {

    }

    public void onOfflinePackageUninstall(int elem, int elemId) {

    }

    public void onOfflinePackagePause(int elem, int elemId) {

    }

    public void onOfflinePackageContinue(int elem, int elemId) {

    }


    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the activity is gone are dropped without any action.
        Activity activity = (Activity) activityRef.get();
        if (activity != null) {

            // msg.what must be the ordinal of a WebViewCommand; a larger or negative value throws
            // ArrayIndexOutOfBoundsException.
            AppConfig.WebViewCommand msgType = AppConfig.WebViewCommand.values()[msg.what];

            // Only external URLs, books and audio are throttled, so a quick double tap opens them
            // once. A dropped message never reaches handleCustomMessage.
            if (msgType == AppConfig.WebViewCommand.SHOW_EXTERNAL_URL
                    || msgType == AppConfig.WebViewCommand.SHOW_LIBRO
                    || msgType == AppConfig.WebViewCommand.SHOW_AUDIO) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastMessageTime < throttleMillis) {
                    return;
                }
                // The window restarts only when a message is accepted; dropped messages do not
                // extend it.
                lastMessageTime = System.currentTimeMillis();
            }

            // A subclass that returns true takes over the message, and none of the default
            // handling below runs.
            if (handleCustomMessage(msg)) {
                // Message has been handled in the derived class
                return;
            }

            Bundle data = msg.getData();
            // Each branch reads that command's own Bundle keys. A command with no branch here, and
            // not claimed by the subclass, has no effect.
            if (msgType == AppConfig.WebViewCommand.ALERT) {
                showToast(data.getString("msg"));
            } else if (msgType == AppConfig.WebViewCommand.CHOOSE_PICTURE) {
                // Without the camera permission, the permission is requested with code 7 and the
                // chooser does not open on this message; the answer arrives in the activity's
                // onRequestPermissionsResult.
                int cameraPermission = ContextCompat.checkSelfPermission(BlinkApp.getInstance(), Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 7);
                } else {
                    openPictureChooser();
                }
            } else if (msgType == AppConfig.WebViewCommand.DO_LOGIN) {
                onDoLogin(data.getString("userToken"), data.getInt("userId"));
            } else if (msgType == AppConfig.WebViewCommand.ERROR) {
                onError();
            } else if (msgType == AppConfig.WebViewCommand.FORCE_LMS) {
                onForceLms(data.getString("url"), data.getString("section"), data.getBoolean("fast"));
            } else if (msgType == AppConfig.WebViewCommand.LOADED) {
                onLoaded();
            } else if (msgType == AppConfig.WebViewCommand.SCALE_CHANGED) {
                onScaleChanged(data.getFloat("scale"));
            } else if (msgType == AppConfig.WebViewCommand.REQUIRE_CONNECTION) {
                showConnectionRequired();
            } else if (msgType == AppConfig.WebViewCommand.SHOW_AUDIO) {
                this.showAudio(data.getString("url"), data.getString("transcripts"));
            } else if (msgType == AppConfig.WebViewCommand.SHOW_VIDEO) {
                this.showVideo(data.getString("url"));
            } else if (msgType == AppConfig.WebViewCommand.SHOW_IMAGE) {
                this.showImage(data.getString("url"), data.getBoolean("showActionBarInThisWindow"));
            } else if (msgType == AppConfig.WebViewCommand.SHOW_EXTERNAL_URL) {
                this.openActivity(data.getString("url"), data.getBoolean("allowOrientationChange"), data.getString("mode"), data.getBoolean("register"), data.getBoolean("showActionBarInThisWindow"));
            } else if (msgType == AppConfig.WebViewCommand.SHOW_LIBRO) {
                this.showLibro();
            } else if (msgType == AppConfig.WebViewCommand.START) {
                this.onLoadStarted();
            } else if (msgType == AppConfig.WebViewCommand.ON_SHOW_INVALID_EXTENSION) {
                this.onShowInvalidExtension(data.getString("url"));
            } else if (msgType == AppConfig.WebViewCommand.SET_BUTTON) {
                this.setButton(data.getString("button"));
            } else if (msgType == AppConfig.WebViewCommand.EXIT) {
                this.onExit();
            } else if (msgType == AppConfig.WebViewCommand.SHOW_WEBVIEW) {
                showWebView(data.getInt("state"));
            } else if (msgType == AppConfig.WebViewCommand.OPEN_PDF) {
                // The Bundle keys map to parameters as "page" to pagina, "mode" to clase, "url" to
                // urlLibro and "from_related" to isInActivity.
                this.openPdf(data.getInt("page"), data.getString("mode"), data.getString("url"), data.getBoolean("from_related"), data.getString("urlBack"), data.getInt("pageBack"));
            } else if (msgType == AppConfig.WebViewCommand.SEARCH_WORD_IN_DICTIONARY) {
                this.searchDictionary(data.getString("search"));
            } else if (msgType == AppConfig.WebViewCommand.OPEN_URL_IN_EXTERNAL_WINDOW) {
                this.openUrlExternal(data.getString("url"));
            } else if (msgType == AppConfig.WebViewCommand.SAVE_AUDIO) {
                this.saveAudio(data.getString("name"), data.getString("script"), data.getInt("maxsecs"), data.getString("callback"), data.getString("id"), data.getString("idActivity"));
            } else if (msgType == AppConfig.WebViewCommand.CLOSE_WINDOW) {
                closeWindow();
            } else if (msgType == AppConfig.WebViewCommand.FORCE_CHECK_UPDATES) {
                this.forceCheckUpdates();
            } else if (msgType == AppConfig.WebViewCommand.SAVE_IMAGE) {
                // The callback is read from "jscallback", not from "callback".
                this.saveImage(data.getString("script"), data.getString("jscallback"));
            } else if (msgType == AppConfig.WebViewCommand.OFFLINE_PACKAGE_DOWNLOAD) {
                this.onOfflinePackageDownload(data.getInt("elem"), data.getInt("elem_id"), data.getInt("downloadType"));
            } else if (msgType == AppConfig.WebViewCommand.OFFLINE_PACKAGE_DOWNLOAD_STOP) {
                this.onOfflinePackageDownloadStop(data.getInt("elem"), data.getInt("elem_id"));
            } else if (msgType == AppConfig.WebViewCommand.OFFLINE_PACKAGE_UNINSTALL) {
                this.onOfflinePackageUninstall(data.getInt("elem"), data.getInt("elem_id"));
            } else if (msgType == AppConfig.WebViewCommand.OFFLINE_PACKAGE_PAUSE) {
                this.onOfflinePackagePause(data.getInt("elem"), data.getInt("elem_id"));
            } else if (msgType == AppConfig.WebViewCommand.OFFLINE_PACKAGE_CONTINUE) {
                this.onOfflinePackageContinue(data.getInt("elem"), data.getInt("elem_id"));
            } else if (msgType == AppConfig.WebViewCommand.OPEN_QR) {
                this.openQrScanner();
            } else if (msgType == AppConfig.WebViewCommand.GO_TO_TAB) {
                this.selectTab(data.getString("tabId"));
            } else if (msgType == AppConfig.WebViewCommand.CLOSE_AUDIO) {
                this.closeAudio();
            } else if (msgType == AppConfig.WebViewCommand.ON_SHOW_EMAIL) {
                this.sendEmail(data.getString("url"));
            } else if (msgType == AppConfig.WebViewCommand.OPEN_URL_EMBEDDED_NATIVE) {
                this.openUrlEmbedded(data.getString("url"));
            }
        }
    }

    /**
     * Passes the values on to the loaded bridge's cargarLibro in its own order: activity, book
     * URL, clase, page, isInActivity, back URL and back page.
     */
    public void openPdf(int pagina, String clase, String urlLibro, boolean isInActivity, String urlBack, int pageBack) {
        DebugLog.debug(" cargLibro bridge REST handler engine");
        BridgeLoader.loadBridge().cargarLibro(getActivity(), urlLibro, clase, pagina, isInActivity, urlBack, pageBack);
    }

    public void openUrlEmbedded(String url) {
        try {
            // Opens the page in a Custom Tab with its title shown, URL-bar hiding off and the
            // default share item off.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setUrlBarHidingEnabled(false);
            builder.setDefaultShareMenuItemEnabled(false);
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            DebugLog.debug("open url in embedded native: " + url);
            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
        } catch (Exception e) {
            String send_error = "Error opening in in embedded native: " + url;
            DebugLog.error(send_error);
        }
    }

    public void openUrlExternal(String url) {

        DebugLog.debug("open in external window:" + url);
        try {
            // Hands the URL to whatever app handles ACTION_VIEW. If none can, the exception is
            // logged and nothing else happens.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(browserIntent);
        } catch (Exception e) {
            String send_error = "Error opening in external window:" + url;
            DebugLog.error(send_error);
        }
    }

    public void showConnectionRequired() {

        Context context = getActivity();
        // A short toast, unlike the dialog the media and dictionary methods show for the same
        // case.
        Toast.makeText(context, getActivity().getString(StringRes.connectionRequired), Toast.LENGTH_SHORT).show();

    }

    public void saveAudio(String name, String script, int maxsecs, String callback, String id, String id_actividad) {
        // The recorder gets every argument as an extra (id_actividad under "idActivity") and
        // reports back under request code 4.
        Intent intent = new Intent(getActivity(), RecordAudioActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("script", script);
        intent.putExtra("maxsecs", maxsecs);
        intent.putExtra("callback", callback);
        intent.putExtra("id", id);
        intent.putExtra("idActivity", id_actividad);
        getActivity().startActivityForResult(intent, 4);
    }
}
