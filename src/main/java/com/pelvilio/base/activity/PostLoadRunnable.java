/*
 * UI-thread continuation of CourseLoadRunnable. It works out the target url, then takes one of two
 * paths. If a tab exists for the section, it hands the url back to the calling activity as a
 * forcelms result and finishes. Otherwise it loads the url in this activity's WebView, closes the
 * loading dialog and starts a course update.
 */
package com.pelvilio.base.activity;

import android.app.Activity;
import android.content.Intent;

import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.webview.WebViewTabs;

class PostLoadRunnable implements Runnable {
    final CourseLoadRunnable loader;

    PostLoadRunnable(CourseLoadRunnable loader) {
        this.loader = loader;
    }

    public void run() {
        boolean hasTab;
        String url = loader.url;
        String section = loader.section;

        // A null or empty url falls back to the page the WebView currently shows.
        if (url == null || url.isEmpty())
            url = Webview2Activity.webViewOf(loader.activity).getUrl();
        // Any url that is not http is passed through UrlHelper.toAbsoluteUrl before being used in
        // either branch.
        if (! UrlHelper.isHttpUrl(url)) {
            url = UrlHelper.toAbsoluteUrl(url);
        }

        // Without a tab registry this returns before either branch, so neither the result nor the
        // dismissal happens.
        if (WebViewTabs.getInstance() == null)
            return;
        hasTab = WebViewTabs.getInstance().hasTab(section);

        // The caller receives task, url, section and the unread message count in one intent. The
        // dialog is not dismissed on this path; finishing the activity ends the screen.
        if (hasTab) {
            Intent data = new Intent();
            data.putExtra("task", "forcelms");
            data.putExtra("url", url);
            data.putExtra("section", section);
            data.putExtra("messages", Webview2Activity.getUnreadMessages(loader.activity));

            loader.activity.setResult(Activity.RESULT_OK, data);
            loader.activity.finish();
        } else {
            Webview2Activity.webViewOf(loader.activity).loadUrl(url);
            loader.dialog.dismiss();
            ContentUpdater.getInstance().startUpdate(AppConfig.CourseScope.COURSES, false, loader.handler, loader.activity.loadProgress, Webview2Activity.getLiveActivity(loader.activity));
        }
    }
}
