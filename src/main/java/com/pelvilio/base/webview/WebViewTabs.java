/*
 * Keeps one WebView per tab listed in the user's data, all stacked in the activity's web view
 * container, and shows exactly one at a time. create builds the process-wide instance from a
 * Webview1Activity, and getInstance returns null before create and after destroy. All WebViews
 * share one page client, expose the "Android" JavaScript bridge and pass touches to a swipe
 * detector that cycles tabs in responsive layout. showTab hides and pauses the previous WebView
 * and loads a tab's page only on its first show, after markAllForReload, or when the same tab is
 * shown again. Tab changes also move the activity's TabHost to the matching index.
 */
package com.pelvilio.base.webview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.activity.Webview1Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.MenuEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class WebViewTabs {

    /**
     * Set by findCurrentTab when the home path matches a tab; a later failed search leaves the
     * earlier match in place.
     */
    private MenuEntry pendingTab = null;
    private MenuEntry currentTab;
    private TabWebView currentWebView;
    /**
     * Maps each MenuEntry from userData.tabs to its TabWebView.
     */
    private HashMap webViews;
    private BlinkApp app;
    private Webview1Activity activity;
    private static WebViewTabs instance;

    private WebViewTabs(final Webview1Activity activity) {
        webViews = new HashMap();
        this.activity = activity;
        this.app = BlinkApp.getInstance();

        // One client instance serves every tab's WebView.
        BlinkWebViewClient pageViewClient = new BlinkWebViewClient(new Webview1Activity.WebCallbacks(activity), false);
        ViewGroup.LayoutParams fullSize = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A left swipe goes to the next tab and a right swipe to the previous one, but only in
        // responsive layout; otherwise the gesture is ignored.
        final SwipeGestureDetector gesture = new SwipeGestureDetector(activity) {
            @Override
            public boolean onSwipeLeft() {
                if (app.isResponsiveLayout()) {
                    selectNextTab();
                }
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                if (app.isResponsiveLayout()) {
                    selectPreviousTab();
                }
                return false;
            }
        };
        gesture.setSwipeEnabled(true);
        ViewGroup containerLayout = (RelativeLayout) activity.findViewById(IdRes.webViewContainer);
        for (MenuEntry menuEntry : (ArrayList<MenuEntry>) app.userData.tabs) {

            TabWebView tabWebView = new TabWebView(activity);

            // Pages call native code through the JavaScript name "Android".
            tabWebView.addJavascriptInterface(new WebViewBridge(activity), "Android");
            tabWebView.setWebViewClient(pageViewClient);
            tabWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesture.onTouchEvent(event);

                }
            });
            tabWebView.setLayoutParams(fullSize);
            WebViewScripts.setupSettings(tabWebView, true);
            WebViewScripts.setupView(tabWebView);

            tabWebView.setWebChromeClient(new BlinkChromeClient());
            // Each WebView starts hidden, at index 0 behind the container's other children, and
            // paused until showTab brings it forward.
            tabWebView.setVisibility(View.GONE);
            containerLayout.addView(tabWebView, 0);
            tabWebView.onPause();
            webViews.put(menuEntry, tabWebView);
        }
    }

    public static WebViewTabs create(Webview1Activity activity) {
        instance = new WebViewTabs(activity);
        return instance;
    }



    // Busca la pestaña cuya URL coincide con la URL inicial del usuario
    private MenuEntry findCurrentTab() {
        // The home path is matched with "_.htm" replaced by ".php", and the first tab whose URL
        // ends it wins. For example, "/app/inicio_.htm" becomes "/app/inicio.php", which matches a
        // tab URL of "inicio.php".
        String url = BlinkApp.getInstance().userData.homePath;
        url = url.replace("_.htm", ".php");

        for (MenuEntry tab : (ArrayList<MenuEntry>) BlinkApp.getInstance().userData.tabs) {
            if (url.endsWith(tab.url)) {
                pendingTab = tab;
                return tab;
            }
        }
        return null;
    }

    public static WebViewTabs getInstance() {
        return instance;
    }

    private void selectNextTab() {
        if (currentTab == null) {
            return;
        }
        // Wraps around: with 3 tabs, the tab at index 2 moves to index 0.
        int index = app.userData.tabs.indexOf(currentTab);
        index++;
        if (index == app.userData.tabs.size()) {
            index = 0;
        }
        setCurrentTabIndex(index);
        showTab((MenuEntry) app.userData.tabs.get(index));
    }

    private void selectPreviousTab() {
        if (currentTab == null) {
            return;
        }
        int index = app.userData.tabs.indexOf(currentTab);
        // Wraps the other way: index 0 moves to the last index, size - 1.
        if (index == 0) {
            index = app.userData.tabs.size() - 1;
        } else {
            index--;
        }
        setCurrentTabIndex(index);
        showTab((MenuEntry) app.userData.tabs.get(index));
    }

    private void setCurrentTabIndex(int index) {

        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Both the host and its widget are moved so the visible tab strip follows the swipe;
        // without a widget this is only logged.
        if (tabHost.getTabWidget() != null) {
            tabHost.setCurrentTab(index);
            tabHost.getTabWidget().setCurrentTab(index);
        } else {
            DebugLog.verbose("tabHost es null");
        }
    }

    public void selectTab(String id) {
        // The tab is looked up by id, then the strip is synced before the page is shown.
        MenuEntry menuEntry = findTab(id);
        int index = app.userData.tabs.indexOf(menuEntry);
        setCurrentTabIndex(index);
        showTab(menuEntry);
    }

    public void destroy() {
        currentTab = null;

        try {
            // Errors while clearing the container are swallowed so each WebView is still destroyed
            // below.
            ViewGroup containerWebViews = (RelativeLayout) activity.findViewById(IdRes.webViewContainer);
            containerWebViews.removeAllViews();
        } catch (Exception err) {

        }

        for (WebView tabWebView : (Collection<WebView>) webViews.values()) {
            if (tabWebView != null) {
                tabWebView.removeAllViews();
                tabWebView.destroy();
            }
        }
        webViews = null;
        // Afterwards getInstance returns null until create is called again.
        instance = null;
    }

    public boolean hasTab(String tabTechId) {
        // True exactly when some tab's id equals tabTechId.
        return findTab(tabTechId) != null && findTab(tabTechId).id.equals(tabTechId);
    }

    public MenuEntry getCurrentTab() {
        return currentTab;
    }

    public WebViewTabs.TabWebView getCurrentWebView() {
        return currentWebView;
    }

    public int getCurrentIndex() {
        // Based on the home path rather than on the tab now shown, and it also updates pendingTab.
        // With no match, indexOf(null) gives -1.
        MenuEntry menuEntry = findCurrentTab();
        ArrayList menuEntryArrayList = BlinkApp.getInstance().userData.tabs;
        return menuEntryArrayList != null ? menuEntryArrayList.indexOf(menuEntry) : 0;
    }

    public MenuEntry findTab(String tabTechId) {
        MenuEntry result = null;
        // The last tab with a matching id wins when ids repeat.
        for (MenuEntry menuEntry : (ArrayList<MenuEntry>) this.app.userData.tabs) {
            if (menuEntry.id.equals(tabTechId)) {
                result = menuEntry;
            }
        }
        return result;
    }

    public void showDefaultTab() {
        // Falls back to the first tab when the home path matches none; an empty tab list makes
        // get(0) throw.
        findCurrentTab();
        if (pendingTab == null) {
            pendingTab = (MenuEntry) BlinkApp.getInstance().userData.tabs.get(0);
        }
        showTab(pendingTab);
    }

    public void openUrlInTab(String url, String tabTechId) {

        // When the tab exists, the tab's own URL is shown and the url argument is not used;
        // otherwise the URL is opened outside the tabs.
        if (hasTab(tabTechId)) {
            MenuEntry tab = findTab(tabTechId);

            setCurrentTabIndex(this.app.userData.tabs.indexOf(tab));
            showTab(tab);

        } else {
            UrlHelper.openUrl(activity, url);
        }
    }

    public void markAllForReload() {
        // Only sets the flag; each page reloads the next time its tab is shown through showTab.
        for (TabWebView tabWebView : (Collection<TabWebView>) webViews.values()) {
            tabWebView.markUrlPending();
        }
    }

    public void showTab(MenuEntry entry) {
        // Entries are compared by identity; showing the current tab again reloads its page.
        if (currentTab == entry) {
            DebugLog.verbose("SAME TAB");
            if (currentWebView != null) {
                String url = UrlHelper.resolvePageUrl(currentTab.url);
                currentWebView.loadUrl(url);
            }
            return;
        }
        if (currentWebView != null) {

            // pausa anterior
            currentWebView.setVisibility(View.GONE);
            currentWebView.onPause();
        }

        currentTab = entry;
        // An entry with no WebView is logged below, and currentTab still changes while
        // currentWebView becomes null.
        currentWebView = (TabWebView) webViews.get(entry);

        if (currentWebView != null) {

            // prende actual

            if (currentWebView.isUrlPending()) {
                // Only tabs that were never loaded, or were marked for reload, fetch their page
                // again; others keep their state.
                String url = UrlHelper.resolvePageUrl(currentTab.url);
                currentWebView.loadUrl(url);
            }
            currentWebView.onResume();
            currentWebView.setVisibility(View.VISIBLE);
        } else {
            DebugLog.error("WebView in tab is null");
        }
    }

    public class TabWebView extends WebView {
        /**
         * True from construction until the first loadUrl or reload.
         */
        private boolean urlPending = true;

        public TabWebView(Context context) {
            super(context);
        }

        public void runScript(String script) {
            WebViewScripts.runScript(this, script);
        }

        public boolean isUrlPending() {
            return urlPending;
        }

        public void markUrlPending() {
            urlPending = true;
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
            // Cleared after the load call so showTab skips the load next time.
            urlPending = false;
        }

        @Override
        public void reload() {
            super.reload();
            urlPending = false;
        }
    }
}
