/*
 * Runs JavaScript in a WebView and sets up a content WebView's settings and view. runScript
 * accepts calls from any thread and hands the work to evaluateScript on the UI thread.
 * configureWebView, and configure as its other name, applies setupSettings first and then
 * setupView. The cache mode follows AppConfig.cacheEnabled at the time of the call, so a later
 * change affects only WebViews configured after it.
 */
package com.pelvilio.base.webview;

import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.log.DebugLog;

/**
 * Runs scripts in the app's WebViews and applies the settings their pages need.
 */
public abstract class WebViewScripts {

    /**
     * Runs the script in the page, on the UI thread whatever the calling thread.
     */
    public static void runScript(final WebView webView, final String script) {
        // Null or empty input is dropped silently on both paths, so callers need not check.
        if (webView == null || script == null || script.isEmpty()) {
            return;
        }
        // WebView.evaluateJavascript must run on the UI thread, so the current thread's looper is
        // compared with the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateScript(webView, script);
        } else {
            // post queues the call on the view's UI-thread queue; it runs after the current UI
            // work, not at once.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    evaluateScript(webView, script);
                }
            });
        }
    }

    /**
     * Runs the script in the page; to be called on the UI thread.
     */
    public static void evaluateScript(WebView webView, String script) {
        if (webView == null || script == null || script.isEmpty()) {
            return;
        }
        DebugLog.verbose("webview script: " + script);
        // The null callback discards the script's result value.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Settings and view set-up of a content WebView. zoomEnabled lets the user pinch-zoom the page.
     */
    public static void configureWebView(WebView webView, boolean zoomEnabled) {
        setupSettings(webView, zoomEnabled);
        setupView(webView);
    }

    /**
     * Same as configureWebView, under another name.
     */
    public static void configure(WebView webView, boolean zoomEnabled) {
        configureWebView(webView, zoomEnabled);
    }

    /**
     * JavaScript and DOM storage on; pages from the server may load the local server's
     * (http://127.0.0.1) content; cache as AppConfig.cacheEnabled says.
     */
    public static void setupSettings(WebView webView, boolean zoomEnabled) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        // Lets a page loaded over https still load plain-http resources such as the local
        // server's.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(zoomEnabled);
        settings.setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zoomEnabled turns built-in pinch zoom
        // on.
        settings.setDisplayZoomControls(false);
        // LOAD_NO_CACHE makes every request go to the network or the local server and never to the
        // WebView cache.
        settings.setCacheMode(AppConfig.cacheEnabled ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }

    /**
     * The view takes focus on touch, so the page's inputs get the keyboard.
     */
    public static void setupView(WebView webView) {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
    }
}
