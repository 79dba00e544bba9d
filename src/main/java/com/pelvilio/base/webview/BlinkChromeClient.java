/*
 * Routes the WebView's browser callbacks into the app: JavaScript console errors and warnings go
 * to the debug log, and file-chooser requests go to the current activity. Console messages of any
 * other level, or with no source, fall through to WebChromeClient's default handling. For a file
 * chooser it requests microphone and camera permissions and stores the callback on the
 * WebViewActivity, which then owns delivering the chosen files.
 */
package com.pelvilio.base.webview;

import android.Manifest;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;

public class BlinkChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage cmsg) {
        // messages without a source are left to the default handling
        if(cmsg.sourceId() == null) {
            return super.onConsoleMessage(cmsg);
        }

        MessageLevel level = cmsg.messageLevel();
        if(level == MessageLevel.ERROR) {
            // Returning true marks the message as handled, so the WebView does not also log it
            // itself.
            DebugLog.error("JS Error " + cmsg.message() + " " + cmsg.sourceId() + ":" + cmsg.lineNumber());
            return true;
        } else if(level == MessageLevel.WARNING) {
            DebugLog.warning("JS Warning " + cmsg.message() + " " + cmsg.sourceId() + ":" + cmsg.lineNumber());
            return true;
        }

        // forward everything else
        return super.onConsoleMessage(cmsg);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // Precondition: the app's current activity must be a WebViewActivity, or this cast throws
        // ClassCastException.
        WebViewActivity activity = (WebViewActivity) BlinkApp.getInstance().getCurrentActivity();

        // The request is asynchronous, and its result arrives in the activity's
        // onRequestPermissionsResult with request code 6.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 6);

        activity.setFilePathCallback(filePathCallback);

        // Returning true tells the WebView that the chooser is handled here. Under
        // WebChromeClient's contract the stored callback must then be invoked once, possibly with
        // null, or later file choosers will not open.
        return true;
    }
}
