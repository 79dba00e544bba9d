/*
 * Exposes toast and log methods to page JavaScript through @JavascriptInterface, holding the
 * activity only weakly.
 */
package com.pelvilio.base.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.pelvilio.base.log.DebugLog;

import java.lang.ref.WeakReference;

public class WebViewBridge {
    
    private WeakReference activityRef;
    
    public WebViewBridge(Activity targetActivity) {
      activityRef = new WeakReference<Activity>(targetActivity);
    }
    
    @JavascriptInterface
    public void showToast(final String text) {
    	Activity activity = (Activity) activityRef.get();
    			
    	if (activity == null)
    		return;

    	// JavaScript interface calls arrive on a background thread, so the toast is posted to the
    	// UI thread. The activity is checked again there because it may be gone by then.
    	activity.runOnUiThread(new Runnable(){
    	    @Override
    	    public void run(){
    	    	if (activityRef.get() == null)
    	    		return;
    	    	Toast.makeText((Context) activityRef.get(), text, Toast.LENGTH_LONG).show();
    	    }
    	});
    }
    
    @JavascriptInterface
    public void log(String text) {
    	DebugLog.info("webviewlog: " + text);
    }
}
