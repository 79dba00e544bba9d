/*
 * Recognizes local "/rest/<action>" URLs and turns the last path segment into a RestAction. The
 * parsed Uri is kept so query parameters can be read later. Two special scheme strings are first
 * rewritten into their rest paths. Any URL that is not a local rest call with a known action gives
 * null.
 */
package com.pelvilio.base.classes;

import android.net.Uri;

import com.pelvilio.base.helpers.UrlHelper;

public class RestUrl {
    /**
     * parse compares name() with the path segment exactly and case-sensitively, so these constant
     * names are the accepted segment spellings.
     */
    public enum RestAction {
        alert, media, openUrl, photo, updateoffline, updateofflineWithoutReload, login, version, setParam, getParam, delParam,
        setButton, image, video, audio, exit, connection,
        saveAnnots, showWebView, openPDF, openUrlInExternalWindow, searchWordInDictionary, saveAudio, closeWindow,
        drmStatus, forceCheckUpdates, saveImage, status,
        offlinePackageDownload, offlinePackageDownloadStop, offlinePackageUninstall, offlinePackagePauseDownload, offlinePackageContinueDownload, openQR, goToTab, closeAudio,
        openUrlEmbeddedNative
    }
    private Uri   uri;
    private RestAction action;

    private RestUrl(RestAction action, Uri uri) {
        this.action = action;
        this.uri    = uri;
    }

    /**
     * Any url containing one of these markers is replaced as a whole by the server's rest path for
     * that action.
     */
    private static String normalizeUrl(String url) {
        if (url.contains("drm:DRMstatus")) {
            url = UrlHelper.withServerBase("/rest/drmStatus");
        }
        if (url.contains("blink:forceCheckUpdates")) {
            url = UrlHelper.withServerBase("/rest/forceCheckUpdates");
        }
        return url;
    }

    /**
     * "/rest/" may appear anywhere in the url, and only a leading one gets the server base
     * prefixed. For example, "/rest/alert?msg=hi" becomes a local url whose last segment "alert"
     * maps to RestAction.alert. Null is returned for non-local urls, a missing last segment or an
     * unknown action.
     */
    public static RestUrl parse(String url) {
        url = normalizeUrl(url);
        if (!url.contains("/rest/")) {
            return null;
        }
        if (url.startsWith("/rest/")) {
            url = UrlHelper.withServerBase(url);
        }
        if (!UrlHelper.isLocalUrl(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getLastPathSegment();
        if (path == null) {
            return null;
        }
        RestAction[] values = RestAction.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].name().equals(path)) {
                return new RestUrl(values[i], uri);
            }
        }
        return null;
    }

    /**
     * Missing parameters and a null uri both give "", so callers never receive null.
     */
    public String getQueryParam(String name) {
        if (this.uri == null) {
            return "";
        }
        String param = this.uri.getQueryParameter(name);
        if (param==null) {
            return "";
        }
        return param;
    }

    public RestAction getAction() {
        return this.action;
    }
}
