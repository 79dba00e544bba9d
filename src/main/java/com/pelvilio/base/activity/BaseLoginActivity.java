/*
 * Runs the login screen. On create it turns an intent token or deep link into a provisional
 * session and binds one of two layouts, chosen by app.isEnabledFeature(). It then reaches
 * resumeLogin, either after a folder migration or after a push-token fetch. A login goes through
 * doLogin, which either settles offline errors on the spot or starts LoginRequestRunnable on a
 * worker thread. That runnable writes errorCode, errorMessage and loginMessage through the static
 * accessors below and ends in completeLogin on the UI thread. completeLogin then shows an error,
 * opens the web view, or starts a content download whose result comes back through
 * DownloadResultHandler.
 */
package com.pelvilio.base.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvilio.base.Themes;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.LogEntry;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.config.ProConfig;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.LocaleHelper;
import com.pelvilio.base.helpers.MediaCaptureHelper;
import com.pelvilio.base.helpers.ResponseParser;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.notifications.NotificationPushManager;
import com.pelvilio.base.structs.UserSession;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseLoginActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; showProgressDialog and applyLanguage return early
     * when it is null, so late callbacks do nothing on a destroyed screen.
     */
    protected BaseLoginActivity activity;
    protected ProgressNotifier progressListener;
    protected ConstraintLayout progressLayout;

    protected ProgressBar progressBar;
    protected TextView messageText;
    protected TextView percentText;
    protected ConstraintLayout errorLayout;
    protected ConstraintLayout formLayout;
    protected TextView errorText;
    protected TextView mainText;
    protected Button actionButton;
    protected TextView actionLabel;

    protected EditText serverUrlInput;
    /**
     * Holds either the loading dialog or an error dialog made by showAlertDialog, so
     * dismissProgress closes whichever one is held and showing.
     */
    protected Dialog progressDialog = null;
    /**
     * Starts at -1, and the first onResume compares against this value because no onPause has run
     * yet.
     */
    protected int savedOrientation = -1;
    private BlinkApp app;
    /**
     * 0 means no error; any other value is a string resource id that completeLogin and
     * showErrorDialog turn into text with getString.
     */
    private int errorCode;
    /**
     * Exception text from the last login attempt; completeLogin prefers it over errorMessage when
     * logging the failure.
     */
    private String loginMessage = null;
    /**
     * Server ERROR message or invalid-user text. Empty means none, and a non-empty value stops
     * LoginRequestRunnable from clearing errorCode at its end.
     */
    private String errorMessage = "";

    /**
     * Token taken from the launch URI, or empty; when non-empty, LoginRequestRunnable logs in with
     * it instead of the typed credentials.
     */
    protected String deepLink = "";

    /**
     * A launch URI counts as a login deep link only if it contains this path piece.
     */
    protected String deepLinkPrefix = "/btk/";
    /**
     * -2 means no user id was given; LoginRequestRunnable skips its user match check in that case.
     */
    int userId;

    // Accessors used by the login helper classes of this package
    static BlinkApp getApp(BaseLoginActivity target) {
        return target.app;
    }

    static int getErrorCode(BaseLoginActivity target) {
        return target.errorCode;
    }

    static String getErrorMessage(BaseLoginActivity target) {
        return target.errorMessage;
    }

    static void setErrorCode(BaseLoginActivity target, int errorCode) {
        target.errorCode = errorCode;
    }

    static void setLoginMessage(BaseLoginActivity target, String loginMessage) {
        target.loginMessage = loginMessage;
    }

    static void setErrorMessage(BaseLoginActivity target, String errorMessage) {
        target.errorMessage = errorMessage;
    }

    static void callShowErrorDialog(BaseLoginActivity target, int errorId, String message) {
        target.showErrorDialog(errorId, message);
    }

    static void callCompleteLogin(BaseLoginActivity target, String username) {
        target.completeLogin(username);
    }

    static void callApplyLanguage(BaseLoginActivity target, UserSession session) {
        target.applyLanguage(session);
    }

    static void callOpenWebView(BaseLoginActivity target) {
        target.openWebView();
    }

    static boolean callIsThemeChanged(BaseLoginActivity target, String theme) {
        return target.isThemeChanged(theme);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        app = (BlinkApp) getApplication();
        DebugLog.info("Memoria máxima: " + Runtime.getRuntime().maxMemory());
        // Cookies are cleared on every creation, so the login web view starts without cookies left
        // by an earlier session.
        CookieManager.getInstance().removeAllCookie();
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        String userToken = getIntent().getStringExtra("userToken");
        // getIntExtra returns -2 when the extra is missing.
        userId = getIntent().getIntExtra("userId", -2);

        // Stores a QR link in preferences now so that openWebView can pass it on after login.
        saveDeepLink();

        // deep link detection
        deepLink = parseDeepLinkToken();
        if (deepLink != null && !deepLink.isEmpty()) {
            DebugLog.debug("---> DEEP LINK from create: " + deepLink);
            // The deep link replaces the intent's id only when its second token parses as an
            // integer; otherwise parseDeepLinkUserId returns the current userId.
            userId = parseDeepLinkUserId();
        }

        // A provisional session is built only when none exists and a token or deep link is
        // present. The local database is cleared first so nothing of an earlier user is mixed in.
        if (((userToken != null && !userToken.isEmpty()) || (deepLink != null && !deepLink.isEmpty())) && app.userData == null) {
            AppLogger.setKey("login.first.login", String.valueOf(userId));
            DbManager.clearAll();

            // Create user with the data received by intent
            app.userData = new UserSession(userId, userToken, 3, 0, 0, "", AppConfig.CourseScope.LMS, 0, 0, 0, BlinkApp.GenerarKey(),
                    false, 0, 0, 0, "", 0, LocaleHelper.languageOf(LocaleHelper.getLanguage()), true, false, 0, null, null, null,
                    app.baseFolder, userToken, null, false, null);
            app.userData.settings.put(SelectiveDownloadManager.SELECTIVE_DOWNLOAD_ACTIVE, "true");
        }

        // The layout must be set before initLayout and the bind methods look up their views.
        setContentView(LayoutIds.loginActivity);
        initLayout();

        bindProgressViews();

        // errorCode is still 0 here, so needsPrelogin comes down to whether a session exists: with
        // no stored session the prelogin screen is shown at once.
        if (!app.isEnabledFeature()) {
            setupLinks();
        } else {
            bindLoginViews();
            if (needsPrelogin()) {
                showPrelogin();
            }
        }

        NotificationPushManager.requestPermission(this);
        NotificationPushManager.createChannel(this);


        // Both branches end in resumeLogin: the migration task calls it in onPostExecute, and
        // registerPushToken calls it on every path, including failure and offline.
        if (app.needsFolderMigration()) {
            // Migrate app folder and change DB records.
            new FolderMigrationTask().execute();
        } else {
            registerPushToken();
        }

        // Check Init errors
        checkInitError();
    }

    @Override
    public void onDestroy() {
        // The held dialog is closed before the window is destroyed, and activity is cleared after
        // super so the null guards stop later UI work.
        dismissProgress();
        super.onDestroy();
        this.activity = null;
    }

    protected abstract void initLayout();

    @Override
    protected void onPause() {
        super.onPause();

        // Recorded so that onResume can tell whether the screen turned while the activity was
        // paused.
        savedOrientation = DisplayHelper.computeScreenOrientation(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 101 is handled as the notification permission result; an empty grant
            // array from a cancelled request counts as denied.
            case 101:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // If request is cancelled, the result arrays are empty.
                    AppLogger.log("permission.notification" + ".denied");
                    DebugLog.info("Permission to send notifications has been denied by user");
                }else{
                    AppLogger.log("permission.notification" + ".granted");
                    DebugLog.info("Permission to send notifications has been granted by user");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BlinkApp.getInstance().setCurrentActivity(this);

        // A changed orientation stops any running content update; the download handler then
        // reports the abort through onDownloadAborted.
        if (savedOrientation != DisplayHelper.computeScreenOrientation(this)) {
            DebugLog.debug("onResume - Change orientation - Abort downloadLMS to resume");
            ContentUpdater.getInstance().stopUpdate();
        }

    }

    protected void onDownloadAborted() {
        // Without the feature, the classic controls are shown again; with it, the prelogin views
        // are rebound and the download error is shown after a delay.
        if (!app.isEnabledFeature()) {
            if (findViewById(IdRes.loginControls) != null) {
                findViewById(IdRes.loginControls).setVisibility(View.VISIBLE);
            }
        } else {
            bindLoginViews();
            showDelayedError(getString(StringRes.downloadError));
        }
        AppLogger.log("login.abort.downloadLMS ");
    }

    public void checkInitError() {
        // Returns without a dialog unless initialisation recorded a startup error.
        if (app.appError == AppConfig.StartupError.NO_ERROR) return;

        String message = getString(StringRes.initError);
        showInitError(message);
    }

    protected void dismissProgress() {
        // The field is cleared only when the dialog was showing, which is what lets
        // showAlertDialog create a new dialog afterwards.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Serves typed credentials and automatic relogin alike; resumeLogin calls it with null, null.
     * The error state is reset first so codes from an earlier attempt do not carry over.
     */
    protected void doLogin(String username, String password) {
        saveTestServerUrl();
        errorCode = 0;
        errorMessage = "";
        loginMessage = null;
        // Read on the UI thread before the worker starts, then handed to the response parser.
        boolean expired = BlinkApp.getInstance().isSessionExpired();

        if (hasEmptyCredential(username, password)) {
            // Credenciales vacías. Mostramos popup de error y volvemos atrás.
            showErrorDialog(StringRes.emptyCredentials, getResources().getString(StringRes.emptyCredentials));
        } else if (!app.isConnected()) {
            // Offline, the first matching case sets the error. If none matches, errorCode stays 0
            // and completeLogin enters with the stored session.
            if (app.userData == null)
                errorCode = StringRes.noConnection;
            else if (this.isSessionExpired())
                errorCode = StringRes.sessionExpired;
            else if (app.userData.tabs.isEmpty())
                errorCode = StringRes.connectionNeeded;
            else if (app.userData.isLoggedOut()) {
                DebugLog.debug("Blocked user");
                errorCode = StringRes.connectionNeeded;
            }
            completeLogin(username);
        } else {
            // The loading dialog is held in progressDialog until completeLogin or the terms screen
            // dismisses it.
            showProgressDialog();

            final BaseLoginActivity self = this;
            // The network request must not run on the UI thread; the runnable posts its outcome
            // back through runOnUiThread.
            new Thread(new LoginRequestRunnable(self, username,password, expired), "MainActivityDoLogin").start();
        }
    }

    private boolean hasEmptyCredential(String username, String password) {
        // True only when both values are given and at least one is empty. The null, null call from
        // resumeLogin therefore skips this check and goes on to the network or offline path.
        return username != null && password != null && (username.isEmpty() || password.isEmpty());
    }

    private boolean isSessionExpired() {
        // Counts the session as expired when createdAt is set and earlier than the current time; 0
        // means no value.
        return ((app.userData.createdAt != 0) && (app.userData.createdAt < System.currentTimeMillis()));
    }

    private boolean isThemeChanged(String theme) {
        // A null layout from the server is compared as "responsive".
        if (theme == null) {
            theme = "responsive";
        }
        String oldTheme = app.userData.getLayout();
        AppLogger.setKey("themeAppOld", oldTheme);
        AppLogger.setKey("themeAppCurrent", theme);
        return !theme.equals(oldTheme);
    }

    private void saveDeepLink()
    {
        // Only URIs containing "/qr/" are kept; the stored value is read back in openWebView.
        String dlString = "";

        // deep link detection
        if (getIntent().getData() != null)
            dlString = String.valueOf(getIntent().getData());

        // Save QR deep link on shared preferences
        if (dlString.contains("/qr/")) {
            DebugLog.debug("[QR] deep link /qr/ is detected:" + dlString);
            SharedPreferences prefs = getSharedPreferences("deepLinkPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deepLinkQR", dlString);
            editor.apply();
        }
    }

    protected void resumeLogin() {
        // A stored, not logged-out session logs in again automatically, with the inputs locked
        // while it runs.
        if (app.userData != null && !app.userData.isLoggedOut()) {
            findViewById(IdRes.usernameInput).setEnabled(false);
            findViewById(IdRes.passwordInput).setEnabled(false);
            doLogin(null, null);
        }

        // A blocked session gets its saved username restored; with the feature on, a login check
        // also runs to try to unlock the user.
        if (app.userData != null && app.userData.isLoggedOut()) {
            findViewById(IdRes.usernameInput).setEnabled(true);
            String value = (String) app.userData.settings.get("username");
            if(value!=null){
                ((TextView) findViewById(IdRes.usernameInput)).setText(value);
            }

            if (app.isEnabledFeature()) {
                // Launch login check to unlock the user
                doLogin(null, null);
            }
        }
    }

    private boolean needsPrelogin() {
        // True with no session, or with an error left from the last attempt, so the retry button
        // goes back to the prelogin screen.
        return this.app.userData == null || errorCode != 0;
    }

    private void openWebView() {
        // Background download threads start before the web view opens, so content syncing goes on
        // after this activity finishes.
        SelectiveDownloadManager.getInstance().startUpdaterThread();
        SelectiveDownloadManager.getInstance().startDeleterThread();

        Intent intent = new Intent(BaseLoginActivity.this, Webview1Activity.class);
        SharedPreferences prefs = getSharedPreferences("deepLinkPreference", Context.MODE_PRIVATE);
        String dlString = prefs.getString("deepLinkQR", "");

        // Only a saved QR link is passed on, as the deepLinkPath extra; any other saved value is
        // ignored.
        if (dlString.contains("/qr/")) {
            intent.putExtra("deepLinkPath", dlString);
            DebugLog.debug("[QR] deeplink from LoginActivity to WebView1Activity : " + dlString);
        }

        // The new activity replaces the whole task, so back navigation cannot return to the login
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void openLoginWeb(String url) {
        this.openLoginWebWithActionBar(url, true);
    }

    private void showPrelogin() {
        boolean doShowDelayedError = false;
        String text = "";
        int errorId = errorCode;

        // With no recorded error, a generic login error is used in case a startup error forces the
        // panel.
        if (errorId == 0) {
            errorId = StringRes.loginError;
        }
        // In the local environment the server URL input is shown. If it still holds its default
        // text, the testServerNotSet error is shown instead of opening the login page.
        if (ProConfig.defaultEnvironment == AppConfig.Environment.LOCAL) {
            mainText.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            serverUrlInput.setVisibility(View.VISIBLE);
            if (serverUrlInput.getText().toString().equals("https://testXX.school.example")) {
                errorId = StringRes.testServerNotSet;
                doShowDelayedError = true;
            }
        }

        // Being offline overrides any earlier choice of error.
        if (!this.app.isConnected()) {
            errorId = StringRes.noConnection;
            doShowDelayedError = true;
        }

        // Si no hubo errores durante las inicializaciones y podemos hacer login, lo lanzamos
        doShowDelayedError = app.appError != AppConfig.StartupError.NO_ERROR || doShowDelayedError;
        // A startup error also forces the error panel, with the errorId chosen above. For example,
        // offline with errorCode 0 gives errorId noConnection.
        if (doShowDelayedError) {
            text = getString(errorId);
            AppLogger.log("login.showPrelogin " + text);
            showDelayedError(text);
        } else {
            errorLayout.setVisibility(View.GONE);
            mainText.setVisibility(View.VISIBLE);
            // No error to show, so the login web page opens; the headless flag decides whether its
            // action bar is shown.
            openLoginWebWithActionBar(UrlHelper.login2Url(), app.isHeadless());
        }
    }

    private void showDelayedError(final String message) {
        // Handler() binds to the calling thread's looper; callers run on the UI thread, so the
        // views are changed there.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                errorLayout.setVisibility(View.VISIBLE);
                mainText.setVisibility(View.GONE);
                errorText.setText(message);

                actionButton.setText(StringRes.retry);
                actionLabel.setText(app.isConnected() ? StringRes.errorTitle : StringRes.offlineTitle);
            }
        };

        // Views change after a 300 ms delay rather than at once.
        handler.postDelayed(runnable, 300);
    }

    protected void openLoginWebWithActionBar(String url, boolean showActionBar) {
        // Offline, only a toast is shown and the activity stays open.
        if (!BlinkApp.getInstance().isConnected()) {
            Toast.makeText(activity, StringRes.noConnectionToast, Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("register", true);
        params.put("showActionBarInLoginWeb", showActionBar);

        // This activity finishes before the login page opens, so it does not remain beneath it.
        finish();
        UrlHelper.openActivity(activity, url, params);
    }

    private void showErrorDialog(int errorId, String message) {
        String loginTitle, loginMessage, ok;

        // Title and button text depend on connectivity at the moment the dialog is built.
        if (app.isConnected()) {
            loginTitle = getString(StringRes.errorTitle);
            ok = getString(StringRes.ok);
        } else {
            loginTitle = getString(StringRes.offlineTitle);
            ok = getString(StringRes.okOffline);
        }

        // The local loginMessage shadows the field, so the field is not changed. A non-empty
        // message argument always wins over the resource text.
        if (errorId != StringRes.noFreeSpace) {
            loginMessage = (!message.isEmpty()) ? message : getString(errorId);

            // Creamos el popup de error
            showAlertDialog(loginTitle, loginMessage, ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissProgress();
                        }
                    },
                    null, null);
        } else {
            // For the no-space error, a size saved earlier in the "freeSpacePreference" file is
            // appended to the resource text.
            SharedPreferences prefs = getSharedPreferences("freeSpacePreference", Context.MODE_PRIVATE);
            loginMessage = (getResources().getText(StringRes.noFreeSpace) + prefs.getString("zipSize", ""));
            DebugLog.debug("SIZE: " + loginMessage);

            // Creamos el popup de error
            showAlertDialog(loginTitle, (!message.isEmpty()) ? message : loginMessage, ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissProgress();
                        }
                    },
                    null, null);
        }
    }

    protected void showAgeDialog(final String url) {
        // The chosen birth date is kept under TIME_STAMP_AGE_SCREEN in the PREFS_DATE_AGE
        // preferences.
        SharedPreferences.Editor prefsEditor = getSharedPreferences("PREFS_DATE_AGE", Context.MODE_PRIVATE).edit();
        final Calendar calendar = Calendar.getInstance();

        View dialogView = activity.getLayoutInflater().inflate(LayoutIds.ageDialog, null);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(IdRes.datePicker);
        final DatePickerDialog.OnDateSetListener ageSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Reads the date from the inflated picker that is set as the dialog's view, not
                // from the callback arguments.
                int selectedYear = datePicker.getYear();
                int selectedMonth = datePicker.getMonth();
                int selectedDay = datePicker.getDayOfMonth();
                long selectedDate = MediaCaptureHelper.getInstance().toEpochSeconds(selectedYear, selectedMonth, selectedDay);
                long today = MediaCaptureHelper.getInstance().toEpochSeconds(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Only dates strictly before today pass; picking today or a later day reopens the
                // dialog with the Google login URL and a toast.
                if (selectedDate < today) {
                    prefsEditor.putLong("TIME_STAMP_AGE_SCREEN", selectedDate);
                    prefsEditor.apply();
                    openLoginWeb(url);
                } else {
                    showAgeDialog(UrlHelper.googleLoginUrl());
                    Toast.makeText(getApplicationContext(), StringRes.invalidBirthDate, Toast.LENGTH_LONG).show();
                }
                DebugLog.debug("User age neutral screen: " + datePicker.getDayOfMonth() + "-" + datePicker.getMonth() + "-" + datePicker.getYear());
            }

        };

        // The picker opens on today's date, taken from the calendar captured when the dialog was
        // built.
        DatePickerDialog birthDatePickerDialog = new DatePickerDialog(activity,
                Themes.datePickerTheme, ageSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        birthDatePickerDialog.setView(dialogView);
        // Touching outside cannot dismiss the dialog, so the user must confirm a date.
        birthDatePickerDialog.setCanceledOnTouchOutside(false);
        birthDatePickerDialog.show();
    }

    protected void setupLinks() {
        final EditText serverUrlInput = (EditText) findViewById(IdRes.serverUrlInput);
        // Text that showPrelogin and saveTestServerUrl use as the server URL unless the user edits
        // it.
        serverUrlInput.setText("https://testXX.school.example");

        // Shown only in the local environment, and only while no session has an override URL.
        if (ProConfig.defaultEnvironment == AppConfig.Environment.LOCAL
                && (app.userData == null || app.userData.overrideUrl == null)) {
            serverUrlInput.setVisibility(View.VISIBLE);
        }

        if (findViewById(IdRes.forgotPasswordLink) != null) {
            findViewById(IdRes.forgotPasswordLink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    String username = ((TextView) findViewById(IdRes.usernameInput)).getText().toString();
                    openForgotPassword(username);
                }
            });
        }

        findViewById(IdRes.legalNoticeLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // Opens the legal notice in an external viewer through ACTION_VIEW.
                String legal = UrlHelper.buildUrl("/portal/avisolegal.php", false);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(legal));
                startActivity(i);
            }
        });
    }

    protected void bindProgressViews() {
        progressLayout = findViewById(IdRes.progressLayout);
        progressBar = findViewById(IdRes.progressBar);
        messageText = findViewById(IdRes.progressMessage);
        percentText = findViewById(IdRes.progressPercent);
        // The listener shows download progress in the views bound just above, so these lookups
        // must run first.
        this.progressListener = new DownloadProgressListener(this, AppConfig.ContentViewType.LMS.ordinal(), true);
    }
    protected void bindLoginViews() {
        // Can be called again from onDownloadAborted and showAlertDialog. Each call resets the
        // form visibility, the server URL text and the retry listener.
        findViewById(IdRes.loginControls).setVisibility(View.GONE);
        formLayout = (ConstraintLayout)findViewById(IdRes.formLayout);
        errorText = findViewById(IdRes.errorText);
        actionButton = findViewById(IdRes.actionButton);
        actionLabel = findViewById(IdRes.actionLabel);
        mainText = findViewById(IdRes.mainText);
        errorLayout = findViewById(IdRes.errorLayout);
        serverUrlInput = (EditText) findViewById(IdRes.preloginServerUrlInput);

        serverUrlInput.setText("https://testXX.school.example");
        serverUrlInput.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        mainText.setVisibility(View.VISIBLE);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry: hides the error, stores any typed server URL, then either shows the
                // prelogin screen again or resumes a stored session.
                mainText.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                saveTestServerUrl();
                if (needsPrelogin()) {
                    showPrelogin();
                } else {
                    resumeLogin();
                }
            }
        });
    }

    protected void saveTestServerUrl() {
        // Guardamos la URL escrita para los tests
        // Si la app es TEST y va a loguear
        if (ProConfig.defaultEnvironment == AppConfig.Environment.LOCAL && app.userData == null) {
            // The input read must match the layout that was bound: the prelogin input when the
            // feature is on, the classic one otherwise.
            int key = IdRes.serverUrlInput;
            if (app.isEnabledFeature()) {
                key = IdRes.preloginServerUrlInput;
            }

            String url = ((EditText) findViewById(key)).getText().toString();
            app.setOverrideUrl(url);
        }
    }
    // ========================================================================
    // doLogin functions
    // ========================================================================
    protected void showTermsOfUse(final String username, final UserSession session) {
        String title;

        try {
            // Called from the login worker thread, so the blocking fetch runs off the UI thread.
            String json_url = UrlHelper.buildSecureUrl("/portal/termsofuse.php?type=json");
            JSONObject response = ResponseParser.fetchJson(json_url);

            title = response.getString("title");

            JSONArray paragraphs = response.getJSONArray("paragraphs");

            String termsOfUse = "";
            // Each paragraph is followed by a blank line; for example, ["A","B"] becomes
            // "A\n\nB\n\n" before tabs are removed.
            for (int i = 0; i < paragraphs.length(); i++) {
                termsOfUse += paragraphs.getString(i) + "\n\n";
            }

            termsOfUse = UrlHelper.removeTabs(termsOfUse);

            // Only the view updates go to the UI thread; TermsOfUseRunnable finishes login after
            // the user accepts.
            runOnUiThread(new TermsOfUseRunnable(this, termsOfUse, title, username));
        } catch (Exception e) {
            // If the terms cannot be fetched or parsed, login goes on without them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completeLogin(username);
                }
            });
        }
    }

    protected void hideLoginControls() {
        // Each view is looked up first because the two layouts do not share all of them.
        if (findViewById(IdRes.loginControls) != null) {
            findViewById(IdRes.loginControls).setVisibility(View.INVISIBLE);
        }
        if (findViewById(IdRes.termsLayout) != null) {
            findViewById(IdRes.termsLayout).setVisibility(View.INVISIBLE);
        }
        if (findViewById(IdRes.forgotPasswordLink) != null) {
            findViewById(IdRes.forgotPasswordLink).setVisibility(View.INVISIBLE);
        }

        // formLayout is bound only in the feature layout, so it is touched only then.
        if (app.isEnabledFeature()) {
            formLayout.setVisibility(View.GONE);
        }
    }

    private void completeLogin(String username) {

        DebugLog.debug("doLogin2");
        // Closes the loading dialog first, which frees progressDialog for an error dialog.
        dismissProgress();

        // Si no ha habido errores directamente entramos en la aplicación
        if (errorCode > 0) {
            // The logged text prefers the exception text, then the server message, then the
            // resource string for errorCode.
            String error_message = loginMessage;

            if (error_message == null) {
                if (!errorMessage.isEmpty()) {
                    error_message = errorMessage;
                } else {
                    error_message = getString(errorCode);
                }
            }
            LogEntry.logLoginError(error_message, "LOGGING_IN");

            AppLogger.log("error.login.error_id" + ".doLogin2" + " " + getString(errorCode));
            AppLogger.log("error.login.error_user_msg" + ".doLogin2" + " " + errorMessage);
            // Receives errorMessage; when it is empty, showErrorDialog falls back to the resource
            // text for errorCode.
            showErrorDialog(errorCode, errorMessage);

            // The inputs are unlocked after a failure, and a blocked user's saved username is put
            // back into the field.
            if (findViewById(IdRes.usernameInput) != null) {
                findViewById(IdRes.usernameInput).setEnabled(true);
                if (app.userData != null && app.userData.isLoggedOut()) {
                    findViewById(IdRes.usernameInput).setEnabled(true);
                    String value = (String) app.userData.settings.get("username");
                    DebugLog.verbose("User Blocked login2:" + value);
                    if(value!=null){
                        ((TextView) findViewById(IdRes.usernameInput)).setText(value);
                    }
                }
            }
            if (findViewById(IdRes.passwordInput) != null) {
                findViewById(IdRes.passwordInput).setEnabled(true);
            }

        } else {
            // Success path: errorCode is 0, so a session is expected to exist here.
            DebugLog.debug("SCOPE when login:" + app.userData.scope.name());
            if (app.userData.scope != AppConfig.CourseScope.LMS) {
                openWebView();
                AppLogger.log("login.goToWebView" + ".doLogin2" + ".scope" + " " + app.userData.scope.name());
            } else {
                DebugLog.debug("download LMS");
                AppLogger.log("login.downloadLMS" + ".doLogin2" + ".scope" + " " + app.userData.scope.name());
                hideLoginControls();
                // The content download starts only for LMS scope with account id 3. Its result
                // goes to DownloadResultHandler, and progressListener shows progress on screen.
                if(app.userData.scope == AppConfig.CourseScope.LMS && app.userData.getAccountId() == 3){
                    ContentUpdater.getInstance().startUpdate(AppConfig.CourseScope.LMS, false, new DownloadResultHandler(activity), progressListener, activity);
                }else{
                    openWebView();
                }
            }
        }
    }

    private void registerPushToken() {
        try {
            // Offline, the token fetch is skipped and resumeLogin runs at once.
            if (BlinkApp.getInstance().isConnected())
            {
                FirebaseMessaging.getInstance()
                        .getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // A failed fetch is only logged, and resumeLogin still runs below.
                                if (!task.isSuccessful()) {
                                    AppLogger.log("PUSH_NOTIFICATION nToken.failed");
                                }
                                if (task.isSuccessful()) {
                                    String token = task.getResult();
                                    NotificationPushManager.setToken(token);

                                    DebugLog.debug("PUSH_NOTIFICATION" + " " + "nToken" + ": " + token);
                                }
                                // Runs after either outcome, so the stored session is resumed once
                                // the token attempt ends.
                                resumeLogin();
                            }
                        });
            } else {
                resumeLogin();
            }
        } catch (Exception e) {
            DebugLog.logException(e, "Error" + "." + "nToken" + ".failed" + ":" + e.getMessage(), true);
            resumeLogin();
        }
    }

    protected void openForgotPassword(String username) {
        // Clears the error state left by any earlier login attempt.
        errorCode = 0;
        errorMessage = "";
        loginMessage = null;

        if (app.isConnected()) {
            final String url_path = "/LMS/login2.php?forgotpwd=1&bd={dominioapp}";
            // The {dominioapp} placeholder is replaced with the app domain before the secure URL
            // is built.
            String url = UrlHelper.replacePlaceholder(url_path, "dominioapp", AppConfig.appDomain);

            UrlHelper.openUrl(activity, UrlHelper.buildSecureUrl(url));
        } else {
            errorCode = StringRes.connectionNeeded;
            showErrorDialog(errorCode, errorMessage);
        }
    }

    private void applyLanguage(UserSession session) {
        // Skips the work when there is no parsed session or the screen is finishing or already
        // destroyed.
        if (session == null || isFinishing()) return;
        if (activity == null) return;
        try {
            LocaleHelper.wrapContext(activity);
        } catch (Exception e) {
            DebugLog.logException(e, "Error" + " " + "forceChangeLanguage()" + ":" + e.getMessage(), true);
        }
    }

    protected void openLoginOrAge(String url) {
        // The age dialog appears only when no session exists; a known user goes straight to the
        // login page.
        if (app.userData != null) {
            openLoginWeb(url);
        } else {
            showAgeDialog(url);
        }
    }

    protected void openLoginFromLink(String url) {
        saveTestServerUrl();
        // Saves any typed test server URL before the registration URL is built.
        url = UrlHelper.registrationUrl(url);
        openLoginWeb(url);
    }

    public void showInitError(String message) {
        DebugLog.error("Showing Error on inits");
        DebugLog.logException(new Exception("Error on inits"), message, true);
        // The only button logs out; there is no way to continue past a startup error.
        BlinkApp.createMessageDialog(activity, getString(StringRes.errorTitle),
                message,
                getString(StringRes.exitApp),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissProgress();
                        try {
                            DebugLog.logException(new Exception("Exit app due to inits Dialog"), message, true);
                            app.logout(BaseLoginActivity.this.activity);
                        } catch (Exception e) {
                            DebugLog.error("Error closing app due to inits error:" + e.getMessage());
                        }
                    }
                }, null, null);
    }

    protected void showProgressDialog() {
        if (activity == null) return;
        // Indeterminate loading dialog, held in progressDialog for dismissProgress.
        progressDialog = ProgressDialog.show(activity, "",
                getString(StringRes.loading), true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources load in the locale from LocaleHelper.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    protected void showAlertDialog(String title, String message, String ok, View.OnClickListener okListener, String cancel, View.OnClickListener cancelListener) {
        // Without the feature, a modal dialog is used; with it, the message appears inline in the
        // prelogin error panel.
        boolean isEnabled = app.isEnabledFeature();

        if (!isEnabled) {
            if (findViewById(IdRes.loginControls) != null) {
                findViewById(IdRes.loginControls).setVisibility(View.VISIBLE);
            }
            // A dialog is created only when progressDialog is empty, which is why completeLogin
            // dismisses the loading dialog first.
            if (progressDialog == null) {
                progressDialog = BlinkApp.createMessageDialog(activity, title, message,
                        ok, okListener,
                        cancel, cancelListener);
            }
        } else {
            bindLoginViews();
            showDelayedError(message);
        }
    }

    @Override
    public void onBackPressed() {
        // Back logs out instead of only closing the screen.
        BlinkApp.getInstance().logout(activity);
    }

    // ========================================================================
    // Deep link
    // ========================================================================
    protected String parseDeepLinkToken() {
        String dlString = "";

        // deep link detection
        if (getIntent().getData() != null)
            dlString = String.valueOf(getIntent().getData());

        // Returns empty for a launch with no URI or a URI without deepLinkPrefix.
        if (dlString.isEmpty() || !dlString.contains(deepLinkPrefix)) return "";

        DebugLog.debug("deep link detected:" + dlString);
        DebugLog.debug("deep link is a external web login of this app");

        // Remove first segment and tokenize
        dlString = UrlHelper.stripFirstSegment(dlString);

        // After stripFirstSegment, splitting on '/' and space makes the first token the login
        // token. For example, "abc/42" gives "abc".
        StringTokenizer dlStringTokenizer = new StringTokenizer(dlString, "/ ", false);
        String dlStringToken = dlStringTokenizer.hasMoreTokens() ? dlStringTokenizer.nextToken() : "";

        DebugLog.debug("deep link token: " + dlStringToken);

        // A token of "0" counts as no deep link.
        return ("0".equals(dlStringToken)) ? "" : dlStringToken;
    }

    protected int parseDeepLinkUserId() {
        String dlString = "";
        String dlStringToken = "";

        // deep link detection
        if (getIntent().getData() != null)
            dlString = String.valueOf(getIntent().getData());

        if (!dlString.isEmpty() && dlString.contains(deepLinkPrefix)) {
            DebugLog.debug("deep link is a external web login of this app");

            // Remove first segment and tokenize
            dlString = UrlHelper.stripFirstSegment(dlString);

            StringTokenizer dlStringTokenizer = new StringTokenizer(dlString, "/ ", false);
            // Skips the login token so the next token is read as the user id; with "abc/42" that
            // gives 42.
            dlStringTokenizer.nextToken();
            dlStringToken = dlStringTokenizer.hasMoreTokens() ? dlStringTokenizer.nextToken() : "";

            DebugLog.debug("deep link userID: " + dlStringToken);
        }

        // A link without a numeric user id gives the intent's one (-2, none, by default).
        try {
            // A non-numeric or missing token keeps the current userId.
            return Integer.parseInt(dlStringToken);
        } catch (NumberFormatException e) {
            return userId;
        }
    }

    /**
     * Runs the storage check from checkStorageOrMessage off the UI thread, with orientation locked
     * and a blocking dialog shown, then resumes login whatever the outcome.
     */
    private class FolderMigrationTask extends AsyncTask<Void, Void, Void> {

        private String resultMessage = "";

        private Dialog progressDialog;

        protected Void doInBackground(Void... dummy) {
            // The method takes the current message and returns the result; an empty string means
            // no error.
            resultMessage = getApp(BaseLoginActivity.this).checkStorageOrMessage(resultMessage);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Bloqueamos la orientación en el lado en el que esté actualmente
            DisplayHelper.lockOrientationToDevice(activity);

            // Mostramos el progreso
            progressDialog = ProgressDialog.show(activity, "",
                    getResources().getString(StringRes.migratingData), true);
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            // Actualizamos el region del usuario
            if (getApp(BaseLoginActivity.this).userData != null) {
                // The session gets the app's base folder, which the check may have changed, and is
                // saved so later runs read the new path.
                getApp(BaseLoginActivity.this).userData.setBaseFolder(getApp(BaseLoginActivity.this).baseFolder);
                DbManager.saveSession();
            }

            // The progress dialog is closed before its field is reused for the error dialog.
            progressDialog.dismiss();

            // Si ha ocurrido algún error, se muestra al usuario
            if (!resultMessage.isEmpty()) {
                // Reuses the same field, so the button closes this error dialog.
                progressDialog = BlinkApp.createMessageDialog(activity, getString(StringRes.errorTitle),
                        resultMessage,
                        getString(StringRes.accept),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressDialog.dismiss();
                            }
                        }, null, null);
            }
            // Runs whether or not an error was shown, so login still goes on.
            resumeLogin();
        }
    }


    /**
     * HANDLER PARA LA DESCARGA DE CONTENIDO
     */
    static class DownloadResultHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep a destroyed activity alive;
         * handleMessage returns when it has been collected.
         */
        private final WeakReference activityRef;

        public DownloadResultHandler(BaseLoginActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseLoginActivity activity = (BaseLoginActivity) activityRef.get();

            if (activity == null) return;

            // Only message 1 is handled; its "status" holds a SyncResult ordinal.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                // Maps the integer back by ordinal, so the sender must use the same enum order.
                AppConfig.SyncResult result = AppConfig.SyncResult.values()[bundle.getInt("status")];

                if (result == AppConfig.SyncResult.OK) {
                    callOpenWebView(activity);
                } else {
                    DebugLog.error("Error en la descarga de contenido offline: " + result.name());

                    int error = StringRes.downloadError;
                    if (result == AppConfig.SyncResult.ERROR_CONNECTION) {
                        error = StringRes.downloadConnectionError;
                    } else if (result == AppConfig.SyncResult.NO_CONNECTION) {
                        error = StringRes.connectionNeeded;
                    } else if (result == AppConfig.SyncResult.ABORTED) {
                        // An abort brings the controls back without an error dialog.
                        activity.onDownloadAborted();
                        return;
                    } else if (result == AppConfig.SyncResult.NO_SPACE) {
                        error = StringRes.noFreeSpace;
                    }
                    callShowErrorDialog(activity, error, "");
                }
            }
        }
    }
}
