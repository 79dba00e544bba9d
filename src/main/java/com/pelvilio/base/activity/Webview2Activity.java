/*
 * Hosts one WebView screen configured by intent extras (url, theme, title, register and action-bar
 * flags), optionally shown as a fixed-size popover window. onCreate chooses the theme and
 * action-bar mode before super.onCreate. initLayout then builds the WebView and a WebviewCallbacks
 * instance, which draws the action bar and reacts to page events such as login, exit, force-LMS
 * and toolbar buttons. Two weakly referencing handlers feed back unread message counts from
 * ContentUpdater and reload requests from the local web server. Closing runs a page hook first and
 * reports unread messages as an updatemessages result.
 */
package com.pelvilio.base.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.ResourceIds;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.StyleIds;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.PinLoader;
import com.pelvilio.base.classes.PinViewController;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.classes.ToolButton;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.PinItem;
import com.pelvilio.base.styles.StyleFactory;
import com.pelvilio.base.webview.BlinkChromeClient;
import com.pelvilio.base.webview.BlinkWebViewClient;
import com.pelvilio.base.webview.SwipeGestureDetector;
import com.pelvilio.base.webview.WebViewActivity;
import com.pelvilio.base.webview.WebViewBridge;
import com.pelvilio.base.webview.WebViewHolder;
import com.pelvilio.base.webview.WebViewScripts;

import java.lang.ref.WeakReference;

import org.json.JSONException;

@SuppressWarnings("ConstantConditions")
public class Webview2Activity extends WebViewActivity {

    /**
     * Created once by ensureWebView and set to null in onDestroy. The static accessors can
     * therefore return null outside that window.
     */
    private WebView webView;
    /**
     * Created in onCreate only when the local web server exists, and passed to every
     * ContentUpdater call made from this screen.
     */
    protected ProgressNotifier loadProgress;
    private BlinkApp app;
    /**
     * True between onResume and onPause; ResumeHandler turns it into the forceReload flag.
     */
    private boolean resumed = false;

    /**
     * Assigned after super.onCreate and cleared in onDestroy. ensureWebView, dpToPx and
     * setupPopoverWindow dereference it, so they must run after that assignment.
     */
    private Webview2Activity liveActivity = null;
    private String url;
    /**
     * Taken from the register extra. It switches the user agent, changes what refreshContent does
     * and is the only case in which onDoLogin acts.
     */
    private boolean registerMode = false;
    private boolean showActionBarInWindow = false;
    private boolean showActionBarInLogin = true;

    /**
     * Overwritten by MessageHandler on NEW_MESSAGES. It is reported through finishWithResult and
     * in the forcelms result.
     */
    private int unreadMessages = 0;

    /**
     * Fullscreen state owned by FullscreenChromeClient: the callback to notify on hide, the page's
     * view, its black container and the normal layout to restore.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private FrameLayout customViewContainer;
    private RelativeLayout rootLayout;

    private FullscreenChromeClient chromeClient = null;
    /**
     * Holds the first text-selection mode that was started, and stays set until
     * onActionModeFinished clears it.
     */
    private ActionMode actionMode = null;
    /**
     * True only when the theme extra is popover and the device is not a tablet.
     */
    private boolean popover = false;
    private String title = "";
    /**
     * Upper bounds in dp for the popover window; setupPopoverWindow also caps each side at 70% of
     * the screen.
     */
    private final int popoverWidthDp = 500;
    private final int popoverHeightDp = 600;

    // script run by the back button:
    protected String closeBackUrl = null;

    // Accessors used by the nested and helper classes
    static Webview2Activity getLiveActivity(Webview2Activity activity) {
        // Null before onCreate has assigned it and again after onDestroy.
        return activity.liveActivity;
    }

    static boolean isActivityResumed(Webview2Activity activity) {
        return activity.resumed;
    }

    static ActionMode getActionMode(Webview2Activity activity) {
        return activity.actionMode;
    }

    static int getUnreadMessages(Webview2Activity activity) {
        return activity.unreadMessages;
    }

    static String getInitialUrl(Webview2Activity activity) {
        return activity.url;
    }

    static boolean isRegisterMode(Webview2Activity activity) {
        return activity.registerMode;
    }

    static WebView webViewOf(Webview2Activity activity) {
        // May be null before initLayout or after onDestroy.
        return activity.webView;
    }

    static void setUnreadMessages(Webview2Activity activity, int unreadMessages) {
        activity.unreadMessages = unreadMessages;
    }

    static void invokeSetupActionBar(Webview2Activity activity) {
        activity.setupActionBar();
    }

    /**
     * When the page requests a custom view, such as fullscreen video, this replaces the whole
     * content view with a black container. When the page ends it, the normal layout is put back.
     * Only one custom view is shown at a time.
     */
    private class FullscreenChromeClient extends BlinkChromeClient {
        FrameLayout.LayoutParams layoutParams;

        FullscreenChromeClient() {
            super();
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }

        @Override
        public void onHideCustomView() {

            // Nothing is undone when no custom view is shown, which also makes a repeated hide
            // call harmless.
            if (customView == null)
                return;

            customView.setVisibility(View.GONE);
            // Remove the custom view from its container
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            // Lets the WebView leave its fullscreen state.
            customViewCallback.onCustomViewHidden();
            // Show the content view.
            rootLayout.setVisibility(View.VISIBLE);
            // rootLayout may still belong to the previous content hierarchy. A view that already
            // has a parent cannot be added again, so it is detached before setContentView.
            if (rootLayout.getParent()!=null)
                ( (ViewGroup)rootLayout.getParent() ).removeView(rootLayout);
            setContentView(rootLayout);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                // A second request while one is shown is declined at once, so the page is not left
                // waiting.
                callback.onCustomViewHidden();
                return;
            }

            // release the audio player for web resources:
            if (audioPlayer != null) {
                // The inherited audioPlayer is released before fullscreen playback starts.
                audioPlayer.release();
            }

            // Kept so onHideCustomView can restore the normal layout later.
            rootLayout = findViewById(IdRes.FULLSCREEN_CONTAINER);
            rootLayout.setVisibility(View.GONE);
            customViewContainer = new FrameLayout(Webview2Activity.this);
            customViewContainer.setLayoutParams(layoutParams);
            customViewContainer.setBackgroundResource(android.R.color.black);

            view.setLayoutParams(layoutParams);
            customViewContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);

            // Apply the custom view
            setContentView(customViewContainer);
        }
    }

    // ---- ACTION_BAR ----

    private void setupPopoverWindow() {
        // Touches outside the popover do not close it; the header close button runs refreshContent
        // instead.
        setFinishOnTouchOutside(false);

        View rootView = findViewById(IdRes.CONTENT_ROOT);
        rootView.setPadding(0, dpToPx(40), 0, 0);

        int orientation = liveActivity.getResources().getConfiguration().orientation;
        int screenWidth = (Resources.getSystem().getDisplayMetrics().widthPixels);
        int screenHeight = (Resources.getSystem().getDisplayMetrics().heightPixels);

        // Each side is the smaller of the dp cap and 70% of the display. For example, a 1080x1920
        // px display at density 2.0 gives width min(1000, 756) = 756 and height min(1200, 1344) =
        // 1200.
        int fixedWidth = Math.min(dpToPx(popoverWidthDp), (int) (screenWidth * 0.7));
        int fixedHeight = Math.min(dpToPx(popoverHeightDp), (int) (screenHeight * 0.7));
        getWindow().setLayout(fixedWidth, fixedHeight);

        ((TextView) findViewById(IdRes.TITLE_TEXT)).setText(title);
        findViewById(IdRes.POPOVER_HEADER).setVisibility(View.VISIBLE);

        findViewById(IdRes.CLOSE_BUTTON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshContent();
            }
        });
    }

    /**
     * Synchronized, and returns early when a WebView already exists, so calls from both initLayout
     * and refreshContent never add a second view to CONTENT_ROOT.
     */
    private synchronized void ensureWebView() {
        if (webView != null)
            return;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView = new WebView(liveActivity);
        webView.setLayoutParams(layoutParams);

        // In register mode pages see a fixed mobile browser user agent instead of the WebView
        // default.
        if (registerMode) {
            String userAgentString = "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.115 Mobile Safari/537.36";
            DebugLog.verbose("changing User agent webview to:" + userAgentString);
            webView.getSettings().setUserAgentString(userAgentString);
        }
        // CONTENT_ROOT must already be in the content view, which is why initLayout calls this
        // after setContentView.
        RelativeLayout mainLayout = findViewById(IdRes.CONTENT_ROOT);
        mainLayout.addView(webView);
    }

    private void finishWithResult() {
        // A result is set only when messages are unread; otherwise finish uses whatever result was
        // set earlier.
        if (unreadMessages > 0) {
            Intent data = new Intent();
            data.putExtra("task", "updatemessages");
            data.putExtra("messages", unreadMessages);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    private boolean hasCloseBackUrl() {
        return closeBackUrl!= null && ! closeBackUrl.isEmpty();
    }

    private boolean isCoursePlayer()  {
        // Prefers the WebView's current url and falls back to the intent url while nothing has
        // loaded. The match is a plain substring test.
        String url = webView.getUrl();
        if (url == null)
            url = this.url;

        if(url.contains("coursePlayer/curso2")) {
            return true;
        }
        else
            return false;
    }

    public int dpToPx(int dp) {
        float density = liveActivity.getResources().getDisplayMetrics().density;
        // Rounds up. For example, 500 dp at density 2.625 is 1312.5, returned as 1313.
        return (int) Math.ceil(dp * density);
    }

    private void applyTheme() {
        // Must run before super.onCreate. A popover drops the title bar whatever the enabled flag
        // says. Otherwise enabled chooses between the styled theme and the plain app theme.
        if (popover) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        else if (! enabled) {
            setTheme(StyleIds.APP_THEME);
        }
        else {
            setTheme(StyleFactory.getStyle().getThemeRes());
        }
    }

    private void setupActionBar() {
        // Called from WebviewCallbacks.onViewsReady once the layout exists, and does nothing when
        // the action bar is disabled.
        if (! enabled)
            return;

        DebugLog.debug(" Setting action bar in webview2");

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(StyleFactory.getStyle().getActionBarColor()));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setCustomView(LayoutIds.ACTION_BAR);
        View view = actionBar.getCustomView();

        view.findViewById(IdRes.ACTION_BAR_BACKGROUND).setBackgroundColor(StyleFactory.getStyle().getActionBarColor());

        ImageView logo = view.findViewById(IdRes.ACTION_BAR_LOGO);
        logo.setImageResource(StyleFactory.getStyle().getLogoRes());

        if (DisplayHelper.isTablet()) {
            if (view.findViewById(IdRes.TABLET_HIDDEN_VIEW) != null) {
                view.findViewById(IdRes.TABLET_HIDDEN_VIEW).setVisibility(View.GONE);
            }
        }

        // The open-in-browser button appears only when the intent url is external.
        if (UrlHelper.isExternalUrl(url)) {
            View openInBrowser = view.findViewById(IdRes.OPEN_IN_BROWSER);
            openInBrowser.setVisibility(View.VISIBLE);

            openInBrowser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // check if the url changed:
                    String currentUrl = webViewOf(Webview2Activity.this).getUrl();
                    if (currentUrl == null || currentUrl.isEmpty())
                        currentUrl = getInitialUrl(Webview2Activity.this);

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(currentUrl));
                    startActivity(intent);
                }
            });
        }

        view.findViewById(IdRes.BACK_BUTTON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A close-back script set by the page's toolbar takes precedence over closing the
                // screen.
                if (hasCloseBackUrl()) {
                    WebViewScripts.evaluateScript(webViewOf(Webview2Activity.this), closeBackUrl);
                }
                else
                    refreshContent();
            }
        });
    }
    // ---- end ACTION_BAR ----

    private void initLayout() {
        // Order matters here. The layout must exist before the popover header, the loading
        // animation and the WebView look up their views. The callbacks must exist before
        // onViewsReady builds the action bar.
        setContentView(LayoutIds.WEBVIEW2);
        if (popover && findViewById(IdRes.CLOSE_BUTTON) != null) {
            setupPopoverWindow();
        }
        initAudioPlayer();
        setupLoadingAnimation();
        ensureWebView();

        // Webclass player pages get no swipe detector, and configureWebView receives false for
        // them.
        boolean isWebClassPlayer = url.contains("/coursePlayer/webclass");
        if (!isWebClassPlayer) {
            final SwipeGestureDetector gestureDetector = new SwipeGestureDetector(liveActivity);
            webView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true from the detector consumes the touch, so the WebView does not
                    // also handle a recognised gesture.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        WebViewScripts.configureWebView(webView, !isWebClassPlayer);
        // Page scripts reach WebViewBridge through the global Android object.
        webView.addJavascriptInterface(new WebViewBridge(liveActivity), "Android");
        WebviewCallbacks callbacks = new WebviewCallbacks(liveActivity);
        webView.setWebViewClient(new BlinkWebViewClient(callbacks, true));
        // Called directly here, so the action bar is set up before the first url is loaded in
        // onCreate.
        callbacks.onViewsReady();

    }

    @Override
    public void onPageReady() {
        DebugLog.debug("forceCheckUpdates wv2");
        // Every ready page starts a content update for the current user's scope, reporting through
        // loadProgress.
        ContentUpdater.getInstance().startUpdate(BlinkApp.getInstance().userData.scope, true, new UpdateCheckHandler(liveActivity), loadProgress, liveActivity);
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        // Clearing this lets the next text selection have its menu customised again.
        actionMode = null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {

        // Only the first mode is customised; while one is stored, later modes go straight to
        // super.
        if (actionMode == null) {
            actionMode = mode;

            Menu menu = mode.getMenu();

            mode.setTitle("");

            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(ResourceIds.TEXT_SELECTION_MENU, menu);
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                // Select-all entries are matched by title in three languages and removed. i is
                // stepped back so the item that shifts into this index is still visited.
                if (item != null && item.getTitle().equals("Seleccionar todo") || item.getTitle().equals("Select all") || item.getTitle().equals("Selecciona-ho tot")) {
                    menu.removeItem(item.getItemId());
                    i--;
                }

                // Highlighter and clear are always shown in the bar; other items are shown only if
                // there is room.
                if (item != null && item.getItemId() != IdRes.HIGHLIGHTER_ITEM && item.getItemId() != IdRes.CLEAR_ITEM)
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                else
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null && item.getItemId() == IdRes.HIGHLIGHTER_ITEM) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Triggers the page's highlighter tool button, then closes the
                            // selection mode.
                            String subrayador = "blink.tools.manager.buttonClick('boton_subrayador')";

                            WebViewScripts.evaluateScript(webViewOf(Webview2Activity.this), subrayador);
                            if (getActionMode(Webview2Activity.this) != null)
                                getActionMode(Webview2Activity.this).finish();

                            return true;
                        }
                    });
                }

                if (item != null && item.getItemId() == IdRes.CLEAR_ITEM) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Clear only closes the selection mode; it runs no script.
                            if (getActionMode(Webview2Activity.this) != null)
                                getActionMode(Webview2Activity.this).finish();

                            return true;
                        }
                    });
                }
            }
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onBackPressed() {
        // Goes back in history only when the WebView exists, has focus and has history. Otherwise
        // the screen finishes directly, not through finishWithResult.
        if (webView == null || !webView.isFocused() || !webView.canGoBack()) {
            finish();
        } else {
            webView.goBack();
        }
    }

    /**
     * Passed to ContentUpdater. The weak reference lets the activity be collected while updates
     * run, and messages that arrive afterwards are dropped.
     */
    static class MessageHandler extends Handler {
        private final WeakReference activityRef;

        public MessageHandler(Webview2Activity activity) {
            super();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            Webview2Activity activity = (Webview2Activity) activityRef.get();
            if (activity == null)
                return;

            // Only NEW_MESSAGES is acted on. Its newMessages bundle value replaces the stored
            // count rather than adding to it.
            if (msg.what == AppConfig.DownloadTrigger.NEW_MESSAGES.ordinal()) {
                int unreadMessages = msg.getData().getInt("newMessages");
                setUnreadMessages(activity, unreadMessages);
            }
        }
    }

    /**
     * Registered with the local web server only for course player pages; each message triggers
     * refreshPage on the WebView.
     */
    static class ResumeHandler extends Handler {
        private final WeakReference activityRef;

        public ResumeHandler(Webview2Activity activity) {
            super();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            Webview2Activity activity = (Webview2Activity) activityRef.get();
            if (activity == null)
                return;

            // A forced reload is requested only while the activity is resumed; otherwise
            // refreshPage receives false.
            boolean forceReload = isActivityResumed(activity);
            activity.refreshPage(forceReload, webViewOf(activity));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {

        app = BlinkApp.getInstance();
        popover = getIntent().getStringExtra("theme") != null &&
                getIntent().getStringExtra("theme").equals("popover") && !DisplayHelper.isTablet();

        title = getIntent().getStringExtra("title") ;

        // Without user data, the bar needs showActionBarInLoginWeb, a light theme and no popover.
        // With user data, showActionBarInThisWindow forces the bar on even with a dark theme;
        // otherwise a light theme and no popover decide.
        if (app.userData == null) {
            showActionBarInLogin = getIntent().getBooleanExtra("showActionBarInLoginWeb", true);
            enabled = showActionBarInLogin && ! StyleFactory.getStyle().isDarkTheme() && ! popover;
        } else {
            showActionBarInWindow = getIntent().getBooleanExtra("showActionBarInThisWindow", false);
            enabled = showActionBarInWindow || (! StyleFactory.getStyle().isDarkTheme() && ! popover);
        }

        // The theme and window feature must be set before super.onCreate creates the window.
        applyTheme();

        super.onCreate(bundle);
        // Anything that uses liveActivity has to come after this line.
        liveActivity = this;

        // Without the local web server the screen cannot load its content. Notifications are
        // cleared, the activity finishes and the process exits.
        if (app == null || app.localWebServer == null)
        {
            DebugLog.error("Crasheado en Webview2Activity");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            finish();
            System.exit(1);
        } else {
            url = getIntent().getStringExtra("url");
            registerMode = getIntent().getBooleanExtra("register", false);

            DebugLog.debug("Webview2 load url " + url);
            AppLogger.log("blink.webview2.load.url " + url);
            loadProgress = new ProgressNotifier(AppConfig.ContentViewType.ALL.ordinal(), true);

            DisplayHelper.unlockOrientation(this);

            int transitionIn = android.R.anim.slide_in_left;
            int transitionOut = android.R.anim.slide_out_right;

            // Popovers open without the slide transition.
            if (! popover)
                this.overridePendingTransition(transitionIn, transitionOut);

            initLayout();
            chromeClient = new FullscreenChromeClient();

            // The chrome client is attached before loadUrl, so fullscreen requests from the first
            // page are handled.
            webView.setWebChromeClient(chromeClient);
            webView.loadUrl(url);

            // Checked right after loadUrl, so in practice this tests the intent url.
            if (isCoursePlayer()) {
               app.localWebServer.setHandler(new ResumeHandler(liveActivity));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from CONTENT_ROOT before destroy, and exceptions from destroy
        // are ignored. Afterwards webView and liveActivity are null for any late accessor call.
        super.onDestroy();

        if (webView != null) {
            if (findViewById(IdRes.CONTENT_ROOT)!=null)
                ((RelativeLayout)findViewById(IdRes.CONTENT_ROOT)).removeView(webView);

            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Exception ignored) {
            }
            webView = null;
        }

        liveActivity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }

        // From now on, ResumeHandler requests a non-forced reload.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        resumed = true;
        // Every resume, including the first one after onCreate, asks refreshPage for a forced
        // reload.
        refreshPage(true, webView);
    }

    @Override
    public void refreshContent() {
        // In register mode the screen simply closes, first opening the login activity unless the
        // feature flag is enabled.
        if (registerMode) {
            if (BlinkApp.getInstance().isEnabledFeature()) {
                finish();
            } else {

                Intent intent = new Intent(liveActivity, BridgeLoader.loadBridge().getLoginActivityClass());
                startActivity(intent);
                finish();
            }
        } else {
            try {
                // If a WebView cannot be created to run the close hook, this returns without
                // finishing.
                ensureWebView();
            } catch (Exception e) {
                DebugLog.logException(e, "error create webview with rest/closewindow: " + url, true);
                return;
            }

            // notify the page that the window is closing, then finish shortly after:
            try {
                // The page hook runs only if the page defines window.onBeforeTabletClose.
                String refreshScript = "typeof window.onBeforeTabletClose !== 'undefined' && window.onBeforeTabletClose()";
                WebViewScripts.evaluateScript(webView, refreshScript);

                // Finishing is delayed 250 ms on a separate thread to give the hook time to run.
                // An interrupted sleep is logged and the screen finishes at once.
                Thread finishThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            DebugLog.logException(e, null, false);
                        }
                        finishWithResult();
                    }
                });
                finishThread.start();

            } catch (Exception e) {
                // If evaluating or scheduling fails, the screen finishes immediately with the
                // unread result.
                finishWithResult();
            }
        }
    }

    /**
     * Callback object given to BlinkWebViewClient. Each method casts getActivity() to
     * Webview2Activity and acts on that screen.
     */
    static class WebviewCallbacks extends WebViewHolder {

        public WebviewCallbacks(WebViewActivity a)
        {
            super(a);
        }

        @Override
        public void onViewsReady() {
            // The action bar is set up before the base class handles views-ready.
            Webview2Activity a = (Webview2Activity) getActivity();
            invokeSetupActionBar(a);

            super.onViewsReady();
        }

        @Override
        public boolean handleCustomMessage(Message message) {
            Webview2Activity a = (Webview2Activity) getActivity();
            // Custom messages are delegated to the loaded bridge; its return value reports whether
            // the message was handled.
            return BridgeLoader.loadBridge().onWebview2HandleMessage(a, message);
        }

        @Override
        public void onDoLogin(String token, int userId) {

            Webview2Activity a = (Webview2Activity) getActivity();
            // Login events are honoured only in register mode. The token and user id go to the
            // login activity, which replaces this screen.
            if (! isRegisterMode(a))
                return;

            Intent intent = new Intent(getLiveActivity(a), BridgeLoader.loadBridge().getLoginActivityClass());
            intent.putExtra("userToken", token);
            intent.putExtra("userId", userId);
            a.startActivity(intent);
            a.finish();
        }

        @Override
        public void onExit() {
            getActivity().finish();
        }

        @Override
        public void onForceLms(String url, String section, boolean fast) {
            Webview2Activity a = (Webview2Activity) getActivity();

            MessageHandler handler = new MessageHandler(getLiveActivity(a));

            // The fast path restarts and starts the course update on the calling thread, and
            // ignores url and section. The slow path shows a modal loading dialog and runs
            // CourseLoadRunnable on a new thread. PostLoadRunnable then either returns the url to
            // the caller or loads it here.
            if (fast) {
                ContentUpdater.getInstance().restartUpdate(handler, a.loadProgress, getLiveActivity(a));
                ContentUpdater.getInstance().startUpdate(AppConfig.CourseScope.COURSES, false, handler, a.loadProgress, getLiveActivity(a));
            }
            else {
                Dialog dialog = ProgressDialog.show(getLiveActivity(a), "", a.getString(StringRes.LOADING), true);
                new Thread(new CourseLoadRunnable(this, handler, a, url, section, dialog)).start();
            }
        }

        @Override
        public void setButton(String jsonStr) {
            Webview2Activity a = (Webview2Activity) getActivity();

            // Buttons are set only when the current layout contains a toolbar.
            if (null != a.findViewById(IdRes.TOOLBAR_LAYOUT)) {
                DebugLog.verbose("Setting button on webview2:" + jsonStr);
                try {
                    LinearLayout toolbarLayout = a.findViewById(IdRes.TOOLBAR_LAYOUT);
                    final ToolButton toolButton = new ToolButton(a, a.getWebView(), jsonStr, toolbarLayout);
                    // Passive buttons are ignored. An enabled close-back button with an action is
                    // not refreshed; its action becomes closeBackUrl for the back button. Other
                    // buttons with an action are refreshed, and tool-resources without an action
                    // gets a resources panel.
                    if (! toolButton.isPassive()) {
                        if (toolButton.action != null) {
                            if ("close-back".equals(toolButton.id) && toolButton.enabled) {
                                a.closeBackUrl = toolButton.action;
                            } else
                                toolButton.refresh();
                        } else if ("tool-resources".equals(toolButton.id)) {
                            handleToolResources(a, toolButton);
                        }
                    }
                } catch (JSONException e) {
                    DebugLog.logException(e, "Error al parsear JSON de bot\u00f3n " + jsonStr, true);
                }
            }
        }

        /**
         * Builds a resources panel for the course and class in the current page url. The toolbar
         * button then toggles that panel.
         */
        private void handleToolResources(final Webview2Activity a, final ToolButton toolButton) {
            final String idCurso;
            final String idClase;
            final String jsonUrl;

            // The button is refreshed first, so it shows even when the url lacks the ids and
            // nothing else happens.
            if (toolButton.hasView())
                toolButton.refresh();
            Uri uri = Uri.parse(a.getWebView().getUrl());


            idCurso = uri.getQueryParameter("idcurso");
            idClase = uri.getQueryParameter("idclase");

            // Both idcurso and idclase must be present and non-empty; otherwise no panel is built.
            if (idCurso != null && ! idCurso.isEmpty() && idClase != null && ! idClase.isEmpty()) {
                jsonUrl = UrlHelper.resolvePdfJsonUrl(idCurso, idClase);

                try {
                    final PinLoader loader = new PinLoader(jsonUrl);

                    final PinViewController controller = new PinViewController(loader, a, a.getContentView());
                    controller.setupList(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The panel is hidden before the chosen pin runs, with the course id
                            // passed along.
                            controller.hidePanel();

                            PinItem pin = (PinItem) parent.getAdapter().getItem(position);
                            controller.runResource(pin.url, pin.kind, pin.styleType, pin.title, idCurso, false, pin.getExtraText());
                        }
                    });
                    toolButton.refresh();

                    toolButton.getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // active is set to the state the panel will have after toggling.
                                // The refreshed button therefore appears active exactly while the
                                // panel is open.
                                toolButton.active = ! controller.isPanelVisible();
                                controller.togglePanel();
                                toolButton.refresh();
                            } catch(Exception e) {
                                DebugLog.logException(e, null, false);
                            }
                        }
                    });
                } catch(Exception e) {
                    // Any failure while building the panel is logged with the json url, and the
                    // button keeps its default behaviour.
                    DebugLog.logException(e, jsonUrl, true);
                }
            }
        }
    }
}
