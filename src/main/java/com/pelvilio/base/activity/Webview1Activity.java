/*
 * Builds the post-login screen from the session's tab list. A TabHost supplies only the clickable
 * bar, while WebViewTabs owns the WebViews and decides which one is current. Taps, results from
 * child windows and deep links all go through WebViewTabs.getInstance(), and getWebView hands the
 * current tab's WebView to the inherited WebViewActivity logic. When a page reports ready, an
 * update check starts; the nested WebCallbacks turns page commands into download-manager messages
 * or a logout.
 */
package com.pelvilio.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.classes.QrHandler;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.config.AppConfig.DownloadTrigger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.MenuEntry;
import com.pelvilio.base.webview.WebViewActivity;
import com.pelvilio.base.webview.WebViewHolder;
import com.pelvilio.base.webview.WebViewTabs;

import java.util.ArrayList;

/**
 * Main screen after login: one WebView per tab of the session's tab bar (WebViewTabs), with the
 * TabHost as the tab bar.
 */
public class Webview1Activity extends WebViewActivity {

    /**
     * The WebViewTabs created by this activity, kept so onDestroy can tell whether the shared
     * instance is still its own.
     */
    private WebViewTabs tabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.WEBVIEW1);
        setupLoadingAnimation();
        // updateProgress is inherited; here it reports update progress for the ALL content view
        // type.
        updateProgress = new ProgressNotifier(AppConfig.ContentViewType.ALL.ordinal(), true);

        // Registered before the tabs exist, so the manager already has the activity when the first
        // page sends download commands.
        SelectiveDownloadManager.getInstance().setActivity(this);
        // Must come after setContentView, because it looks up the TabHost in that layout.
        setupTabBar();
        tabs = WebViewTabs.create(this);
        // showDefaultTab chooses the tab inside WebViewTabs; the next line moves the TabHost bar
        // to the same index so the two agree.
        tabs.showDefaultTab();
        ((TabHost) findViewById(android.R.id.tabhost)).setCurrentTab(tabs.getCurrentIndex());

        // A /qr/ deep link kept by the login screen
        String deepLinkPath = getIntent().getStringExtra("deepLinkPath");
        // Handled last, so getWebView already returns the default tab's WebView for the QR
        // handler.
        if (deepLinkPath != null) {
            DebugLog.debug("[QR] deeplink in Webview1Activity: " + deepLinkPath);
            QrHandler.handle(this, getWebView(), deepLinkPath);
        }
    }

    /**
     * One TabHost tab per menu entry; a tap selects (or, on the current tab, reloads) its WebView.
     */
    private void setupTabBar() {
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The cast expects userData.tabs to be an ArrayList; the order of this list fixes the tab
        // indexes used below.
        ArrayList<MenuEntry> entries = (ArrayList<MenuEntry>) BlinkApp.getInstance().userData.tabs;
        for (MenuEntry entry : entries) {
            // Each tab's content is an empty placeholder View; the pages live in the WebViews that
            // WebViewTabs manages.
            tabHost.addTab(tabHost.newTabSpec(entry.id).setIndicator(entry.title).setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return new View(Webview1Activity.this);
                }
            }));
        }

        TabWidget tabWidget = tabHost.getTabWidget();
        // Tab view i belongs to entries.get(i), because the tabs were added in list order, one per
        // entry.
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            // Copied to a final local so that each listener keeps its own entry id.
            final String id = entries.get(i).id;
            // This listener replaces the TabWidget's own click handling, so a tap no longer
            // switches the TabHost by itself; WebViewTabs.selectTab decides the outcome.
            tabWidget.getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewTabs.getInstance().selectTab(id);
                }
            });
        }
    }

    public void setNewMessages(int newMessages) {
        showUnreadCount(newMessages);
    }

    @Override
    protected WebView getWebView() {
        // Null until WebViewTabs has been created, so callers must cope with having no WebView.
        return WebViewTabs.getInstance() != null ? WebViewTabs.getInstance().getCurrentWebView() : null;
    }

    @Override
    public void onPageReady() {
        DebugLog.debug("forceCheckUpdates wv1");
        // Updates the user's scope with the forcing flag set, as the log line says;
        // UpdateCheckHandler receives this activity and updateProgress shows the progress.
        ContentUpdater.getInstance().startUpdate(BlinkApp.getInstance().userData.scope, true, new UpdateCheckHandler(this), updateProgress, this);
    }

    @Override
    public void refreshContent() {
        // Reloads only the current tab's WebView, with the same true flag passed to refreshPage.
        refreshPage(true, getWebView());
    }

    /**
     * Results of the Webview2Activity windows (request 3): "forcelms" shows the section's tab,
     * "updatemessages" only carries the unread count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores any other request code, a cancelled result, and a result without data.
        if (requestCode != 3 || resultCode != RESULT_OK || data == null) {
            return;
        }

        String task = data.getStringExtra("task");
        // forcelms needs live tabs to open the url in the given section; without them it still
        // updates the count below.
        if ("forcelms".equals(task) && WebViewTabs.getInstance() != null) {
            WebViewTabs.getInstance().openUrlInTab(data.getStringExtra("url"), data.getStringExtra("section"));
        }
        if ("forcelms".equals(task) || "updatemessages".equals(task)) {
            // A missing messages extra counts as 0 unread.
            setNewMessages(data.getIntExtra("messages", 0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer main screen may already have replaced the tabs.
        if (tabs != null && tabs == WebViewTabs.getInstance()) {
            tabs.destroy();
        }
    }

    /**
     * Page commands of the tab WebViews.
     */
    public static class WebCallbacks extends WebViewHolder {

        public WebCallbacks(Webview1Activity activity) {
            super(activity);
        }

        @Override
        public boolean handleCustomMessage(Message message) {
            // Messages are passed to the loaded bridge together with the activity, and its boolean
            // result is returned unchanged.
            return BridgeLoader.loadBridge().onWebview1HandleMessage(getActivity(), message);
        }

        @Override
        public void onExit() {
            // Exit from a page logs the whole app out, which starts CloseActivity.
            BlinkApp.getInstance().logout(getActivity());
        }

        @Override
        public void onOfflinePackageDownload(int elem, int elemId, int downloadType) {
            sendToDownloads(DownloadTrigger.OFFLINE_PACKAGE_DOWNLOAD_REST, elem, elemId, downloadType);
        }

        @Override
        public void onOfflinePackageDownloadStop(int elem, int elemId) {
            // Stop, uninstall, pause and continue carry no download type, so 0 is sent in its
            // place.
            sendToDownloads(DownloadTrigger.OFFLINE_PACKAGE_DOWNLOAD_STOP_REST, elem, elemId, 0);
        }

        @Override
        public void onOfflinePackageUninstall(int elem, int elemId) {
            sendToDownloads(DownloadTrigger.OFFLINE_PACKAGE_UNINSTALL_REST, elem, elemId, 0);
        }

        @Override
        public void onOfflinePackagePause(int elem, int elemId) {
            sendToDownloads(DownloadTrigger.OFFLINE_PACKAGE_PAUSE_REST, elem, elemId, 0);
        }

        @Override
        public void onOfflinePackageContinue(int elem, int elemId) {
            sendToDownloads(DownloadTrigger.OFFLINE_PACKAGE_CONTINUE_REST, elem, elemId, 0);
        }

        private static void sendToDownloads(DownloadTrigger trigger, int elem, int elemId, int downloadType) {
            Message msg = new Message();
            Bundle data = new Bundle();
            // The trigger travels as its ordinal, so the receiver must read it against the same
            // DownloadTrigger order; reordering that enum changes what each number means.
            msg.what = trigger.ordinal();
            // These keys, including the lower-case elemid, must match the names the receiving
            // handler looks up.
            data.putInt("elem", elem);
            data.putInt("elemid", elemId);
            data.putInt("downloadType", downloadType);
            msg.setData(data);
            SelectiveDownloadManager.getInstance().sendMessage(msg);
        }
    }
}
