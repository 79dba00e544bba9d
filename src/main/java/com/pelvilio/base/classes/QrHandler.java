/*
 * Acts on a URL read from a QR code inside a web view activity. The raw URL is classified by
 * whether it starts with the app's base URL and by its "_qr" query value. Type "1" opens the URL.
 * Type "2" downloads a script from it and runs that script in the web view. Every other outcome
 * shows an error dialog. The URL that is opened or fetched is the normalized, secured form, while
 * the classification uses the raw input.
 */
package com.pelvilio.base.classes;

import android.view.View;
import android.webkit.WebView;

import com.pelvilio.base.Strings;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.webview.WebViewActivity;
import com.pelvilio.base.webview.WebViewScripts;

public abstract class QrHandler {
    /**
     * Example: a url with the base prefix and "_qr=2" gives "2". Without the prefix it gives
     * "errorUrl". With the prefix but no "_qr" it gives "errorTypeQR", which handle treats like
     * any unknown type.
     */
    private static String extractQrType(String urlFromQR) {
        if (!urlFromQR.startsWith(BlinkApp.getInstance().getBaseUrl()))
            return "errorUrl";
        else if (UrlHelper.getQueryParam(urlFromQR, "_qr") == null)
            return "errorTypeQR";
        else
            return UrlHelper.getQueryParam(urlFromQR, "_qr");
    }

    public static void handle(final WebViewActivity activity, final WebView webView, String urlFromQR) {
        String url = UrlHelper.buildSecureUrl(UrlHelper.normalizePath(urlFromQR, false));
        String qrType = QrHandler.extractQrType(urlFromQR);

        DebugLog.debug("[QR] type _qr: " + qrType);
        AppLogger.log("qr.url.from.qr: " + url);

        switch (qrType) {
            case "1": {
                UrlHelper.openUrl(activity, url);
                DebugLog.info("[QR] url loaded from qr: " + url);
                break;
            }
            case "2": {
                String script = "";
                try {
                    // The script is fetched on the calling thread. If the fetch throws, script is
                    // still "" when it is logged, and the qrScriptError dialog is shown.
                    script = HttpRequestTask.getString(url, 7);
                    DebugLog.debug("[QR] script loaded from qr: " + script);
                    WebViewScripts.runScript(webView, script);
                }
                catch (Exception e) {
                    DebugLog.error("[QR] error getting qr script: " + e.getMessage());
                    AppLogger.log("qr.error.getting.script: " + script);
                    DebugLog.logException(e, "[QR] error getting qr script", true);
                    showError(activity, Strings.qrScriptError);
                }
                break;
            }
            case "errorUrl": {
                DebugLog.info("[QR] urlFromQR invalid: " + urlFromQR);
                AppLogger.log("qr.error.url.invalid: " + urlFromQR);
                showError(activity, Strings.qrInvalid);
                break;
            }
            // This branch catches "errorTypeQR" and any "_qr" value other than "1" or "2".
            default: {
                DebugLog.info("[QR] typeQR invalid: " + url);
                AppLogger.log("qr.error.typeQR.invalid: " + url);
                showError(activity, Strings.qrInvalid);
            }
        }
    }

    /**
     * The dialog is stored on activity.dialog so the accept listener can dismiss it. No second
     * button is passed.
     */
    private static void showError(final WebViewActivity activity, int message) {
        activity.dialog = BlinkApp.createMessageDialog(activity, activity.getString(Strings.dialogTitle), activity.getString(message),
                activity.getString(Strings.accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog.dismiss();
                    }
                },
                null,
                null);
    }
}
