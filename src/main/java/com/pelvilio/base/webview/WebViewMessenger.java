/*
 * Turns commands from the web page into Android Handler messages, so that the work runs on the
 * thread that owns the handler's Looper. Each public method packs its arguments into a fresh
 * Bundle under fixed string keys and posts a Message whose what is the ordinal of the matching
 * AppConfig.WebViewCommand constant. Commands without arguments post an empty message. The
 * receiving handler must map what back by the same enum order and read the same keys, so
 * reordering the enum or renaming a key breaks delivery without any error. Nothing is returned to
 * the caller.
 */
package com.pelvilio.base.webview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvilio.base.config.AppConfig;

public class WebViewMessenger {
    /**
     * Set once by the constructor and used for every post, so a null handler makes every command
     * throw NullPointerException.
     */
    private Handler handler;
    
    public WebViewMessenger(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Sends only the command code, with no data Bundle attached.
     */
    private void postEmpty(int what) {
        handler.sendEmptyMessage(what);
    }
    
    /**
     * setData accepts null, which closeAudio passes.
     */
    private void post(int what, Bundle data) {
        Message msg = new Message();
        msg.what = what;
        msg.setData(data);
        // sendMessage enqueues at the back of the handler's queue, so commands posted from one
        // thread are handled in the order they were sent.
        handler.sendMessage(msg);
    }

    /**
     * Unless a comment says otherwise, each command below uses Bundle keys that match its
     * parameter names.
     */
    public void searchWordInDictionary(String search) {
        Bundle data = new Bundle();
        data.putString("search", search);

        post(AppConfig.WebViewCommand.SEARCH_WORD_IN_DICTIONARY.ordinal(), data);
    }

    public void setButton(String buttonName) {
        Bundle data = new Bundle();
        data.putString("button", buttonName);

        post(AppConfig.WebViewCommand.SET_BUTTON.ordinal(), data);
    }

    /**
     * A null url or transcripts is stored as a null entry, not left out, so the receiver's
     * getString returns null for it.
     */
    public void showAudio(String url, String transcripts) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("transcripts", transcripts);

        post(AppConfig.WebViewCommand.SHOW_AUDIO.ordinal(), data);
    }

    /**
     * All five values travel under their parameter names. If a boolean key is missing, the
     * receiver's getBoolean reads it as false.
     */
    public void showExternalUrl(String url, boolean allowOrientationChange, String mode, boolean register, boolean showActionBarInThisWindow) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putBoolean("allowOrientationChange", allowOrientationChange);
        data.putString("mode", mode);
        data.putBoolean("register", register);
        data.putBoolean("showActionBarInThisWindow", showActionBarInThisWindow);

        post(AppConfig.WebViewCommand.SHOW_EXTERNAL_URL.ordinal(), data);
    }

    public void showImage(String url, boolean showActionBarInThisWindow) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putBoolean("showActionBarInThisWindow", showActionBarInThisWindow);

        post(AppConfig.WebViewCommand.SHOW_IMAGE.ordinal(), data);
    }

    public void showLibro(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);

        post(AppConfig.WebViewCommand.SHOW_LIBRO.ordinal(), data);
    }

    public void showVideo(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);

        post(AppConfig.WebViewCommand.SHOW_VIDEO.ordinal(), data);
    }

    public void showWebView(int state) {
        Bundle data = new Bundle();
        data.putInt("state", state);

        post(AppConfig.WebViewCommand.SHOW_WEBVIEW.ordinal(), data);
    }

    public void start() {
        postEmpty(AppConfig.WebViewCommand.START.ordinal());
    }

    public void alert(String message, String titleText) {
        Bundle data = new Bundle();
        data.putString("msg", message);
        data.putString("title", titleText);

        post(AppConfig.WebViewCommand.ALERT.ordinal(), data);
    }

    public void choosePicture() {
        postEmpty(AppConfig.WebViewCommand.CHOOSE_PICTURE.ordinal());
    }

    public void closeAudio() {
        // Unlike the other commands without arguments, this one goes through post with a null
        // Bundle. The receiver's getData then returns a new empty Bundle.
        post(AppConfig.WebViewCommand.CLOSE_AUDIO.ordinal(), null);
    }

    public void closeWindow() {
        postEmpty(AppConfig.WebViewCommand.CLOSE_WINDOW.ordinal());
    }

    public void error(int errorCode, String url) {
        Bundle data = new Bundle();
        data.putInt("errorCode", errorCode);
        data.putString("url", url);

        post(AppConfig.WebViewCommand.ERROR.ordinal(), data);
    }

    public void exit() {
        postEmpty(AppConfig.WebViewCommand.EXIT.ordinal());
    }

    public void forceCheckUpdates() {
        postEmpty(AppConfig.WebViewCommand.FORCE_CHECK_UPDATES.ordinal());
    }

    public void forceLms(String url, String section, boolean fast) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("section", section);
        data.putBoolean("fast", fast);

        post(AppConfig.WebViewCommand.FORCE_LMS.ordinal(), data);
    }

    public void goToTab(String tabId) {
        Bundle data = new Bundle();
        data.putString("tabId", tabId);

        post(AppConfig.WebViewCommand.GO_TO_TAB.ordinal(), data);
    }

    public void loaded() {
        postEmpty(AppConfig.WebViewCommand.LOADED.ordinal());
    }

    public void doLogin(String userToken, int userId) {
        Bundle data = new Bundle();
        data.putString("userToken", userToken);
        data.putInt("userId", userId);

        post(AppConfig.WebViewCommand.DO_LOGIN.ordinal(), data);
    }

    /**
     * The offline-package commands share the keys elem_id and elem. Only offlinePackageDownload
     * adds downloadType.
     */
    public void offlinePackageContinue(int elemId, int elem) {
        Bundle data = new Bundle();
        data.putInt("elem_id", elemId);
        data.putInt("elem", elem);

        post(AppConfig.WebViewCommand.OFFLINE_PACKAGE_CONTINUE.ordinal(), data);
    }

    public void offlinePackageDownload(int elemId, int elem, int downloadType) {
        Bundle data = new Bundle();
        data.putInt("elem_id", elemId);
        data.putInt("elem", elem);
        data.putInt("downloadType", downloadType);

        post(AppConfig.WebViewCommand.OFFLINE_PACKAGE_DOWNLOAD.ordinal(), data);
    }

    public void offlinePackageDownloadStop(int elemId, int elem) {
        Bundle data = new Bundle();
        data.putInt("elem_id", elemId);
        data.putInt("elem", elem);

        post(AppConfig.WebViewCommand.OFFLINE_PACKAGE_DOWNLOAD_STOP.ordinal(), data);
    }

    public void offlinePackagePause(int elemId, int elem) {
        Bundle data = new Bundle();
        data.putInt("elem_id", elemId);
        data.putInt("elem", elem);

        post(AppConfig.WebViewCommand.OFFLINE_PACKAGE_PAUSE.ordinal(), data);
    }

    public void offlinePackageUninstall(int elemId, int elem) {
        Bundle data = new Bundle();
        data.putInt("elem_id", elemId);
        data.putInt("elem", elem);

        post(AppConfig.WebViewCommand.OFFLINE_PACKAGE_UNINSTALL.ordinal(), data);
    }

    /**
     * The mailto string is stored under the key url, not mailto, so the receiver must read it as
     * url.
     */
    public void onShowEmail(String mailto) {
        Bundle data = new Bundle();
        data.putString("url", mailto);

        post(AppConfig.WebViewCommand.ON_SHOW_EMAIL.ordinal(), data);
    }

    public void onShowInvalidExtension(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);

        post(AppConfig.WebViewCommand.ON_SHOW_INVALID_EXTENSION.ordinal(), data);
    }

    /**
     * page and backPage are boxed so callers can leave them out. A null value leaves its key out
     * of the Bundle, and the receiver's getInt then returns 0 unless it checks containsKey first.
     * The back page goes under pageBack, and fromRelated goes under from_related.
     */
    public void openPdf(String url, Integer page, String mode, boolean fromRelated, String urlBack, Integer backPage) {
        Bundle data = new Bundle();
        data.putString("url", url);
        if (page != null) {
            data.putInt("page", page);
        }
        data.putString("mode", mode);
        data.putBoolean("from_related", fromRelated);
        data.putString("urlBack", urlBack);
        if (backPage != null) {
            data.putInt("pageBack", backPage);
        }

        post(AppConfig.WebViewCommand.OPEN_PDF.ordinal(), data);
    }
    
    public void openQr() {
        postEmpty(AppConfig.WebViewCommand.OPEN_QR.ordinal());
    }

    public void openUrlEmbeddedNative(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);

        post(AppConfig.WebViewCommand.OPEN_URL_EMBEDDED_NATIVE.ordinal(), data);
    }

    public void openUrlInExternalWindow(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);

        post(AppConfig.WebViewCommand.OPEN_URL_IN_EXTERNAL_WINDOW.ordinal(), data);
    }

    public void requireConnection() {
        postEmpty(AppConfig.WebViewCommand.REQUIRE_CONNECTION.ordinal());
    }

    /**
     * maxSeconds is stored under maxsecs and activityId under idActivity, so these receiver keys
     * differ from the parameter names.
     */
    public void saveAudio(String name, String script, int maxSeconds, String callback, String id, String activityId) {
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("script", script);
        data.putInt("maxsecs", maxSeconds);
        data.putString("callback", callback);
        data.putString("id", id);
        data.putString("idActivity", activityId);

        post(AppConfig.WebViewCommand.SAVE_AUDIO.ordinal(), data);
    }

    /**
     * jsCallback is stored under the all-lowercase key jscallback.
     */
    public void saveImage(String script, String jsCallback) {
        Bundle data = new Bundle();
        data.putString("script", script);
        data.putString("jscallback", jsCallback);

        post(AppConfig.WebViewCommand.SAVE_IMAGE.ordinal(), data);
    }

    public void scaleChanged(Float scale) {
        Bundle data = new Bundle();
        // scale must not be null, because unboxing a null Float for putFloat throws
        // NullPointerException.
        data.putFloat("scale", scale);

        post(AppConfig.WebViewCommand.SCALE_CHANGED.ordinal(), data);
    }
}
