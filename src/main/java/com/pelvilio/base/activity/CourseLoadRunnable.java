/*
 * Background half of the slow force-LMS path in onForceLms: it restarts the content update off the
 * UI thread, then queues PostLoadRunnable on the UI thread. That runnable reads the url, section,
 * dialog, handler and activity captured in these fields.
 */
package com.pelvilio.base.activity;

import android.app.Dialog;

import com.pelvilio.base.classes.ContentUpdater;

class CourseLoadRunnable implements Runnable {
    final Webview2Activity.WebviewCallbacks callbacks;
    final Webview2Activity.MessageHandler handler;
    final Webview2Activity activity;
    final String url;
    final String section;
    final Dialog dialog;

    CourseLoadRunnable(Webview2Activity.WebviewCallbacks callbacks, Webview2Activity.MessageHandler handler, Webview2Activity activity, String url, String section, Dialog dialog) {
        this.callbacks = callbacks;
        this.handler = handler;
        this.activity = activity;
        this.url = url;
        this.section = section;
        this.dialog = dialog;
    }

    public void run() {
        // The UI step is queued only after restartUpdate returns. The progress dialog therefore
        // stays visible for the whole restart.
        ContentUpdater.getInstance().restartUpdate(handler, activity.loadProgress, Webview2Activity.getLiveActivity(activity));
        activity.runOnUiThread(new PostLoadRunnable(this));
    }
}
