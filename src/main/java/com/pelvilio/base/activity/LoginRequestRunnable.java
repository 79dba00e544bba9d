/*
 * Worker-thread body of a login attempt. It sends the token or credential request and parses the
 * response into a UserSession. It merges that session with any stored one and records the result
 * in the activity's error fields through BaseLoginActivity's static accessors. Those fields decide
 * the final step: the terms of use screen when the server requires agreement and no error remains,
 * otherwise completeLogin posted to the UI thread. errorCode ends at 0 for success or at a string
 * resource id.
 */
package com.pelvilio.base.activity;

import static com.pelvilio.base.activity.BaseLoginActivity.callApplyLanguage;
import static com.pelvilio.base.activity.BaseLoginActivity.callCompleteLogin;
import static com.pelvilio.base.activity.BaseLoginActivity.callIsThemeChanged;
import static com.pelvilio.base.activity.BaseLoginActivity.getApp;
import static com.pelvilio.base.activity.BaseLoginActivity.getErrorCode;
import static com.pelvilio.base.activity.BaseLoginActivity.getErrorMessage;
import static com.pelvilio.base.activity.BaseLoginActivity.setErrorCode;
import static com.pelvilio.base.activity.BaseLoginActivity.setErrorMessage;
import static com.pelvilio.base.activity.BaseLoginActivity.setLoginMessage;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.classes.LogEntry;
import com.pelvilio.base.classes.SelectiveDownloadManager;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.exceptions.BlinkConnectionException;
import com.pelvilio.base.helpers.LocaleHelper;
import com.pelvilio.base.helpers.ResponseParser;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.notifications.NotificationPushManager;
import com.pelvilio.base.structs.UserSession;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

class LoginRequestRunnable implements Runnable {
    final String username;
    final String password;
    final boolean sessionExpired;

    final BaseLoginActivity outer;

    LoginRequestRunnable(BaseLoginActivity outer, String username, String password, boolean sessionExpired) {
        this.outer = outer;
        this.username = username;
        this.password = password;
        this.sessionExpired = sessionExpired;
    }

    public void run() {
        // Set to 1 only when the response has tosAgreement equal to 1; a missing or malformed
        // field keeps 0.
        int TOSAgreementRequired = 0;
        UserSession us = null;
        // Set for a 403 response, so the error survives the final check even when a session
        // exists.
        boolean doForceError = false;

        try {
            String url_path;
            String url;

            // Login con el token del deep link
            if (!outer.deepLink.isEmpty()) {
                // A deep link token takes precedence over the typed credentials.
                url_path = UrlHelper.buildTokenLoginUrl(outer.deepLink);
            } else {
                url_path = UrlHelper.buildLoginUrl(username, password);
            }

            url = NotificationPushManager.appendToken(url_path);
            // Blocking request with a timeout argument of 15; connection failures are handled by
            // the catch blocks below.
            String result = HttpRequestTask.getString(url, 15);
            us = ResponseParser.parseLogin(result, sessionExpired);

            // The raw response is parsed again here to read fields that parseLogin does not
            // return.
            JSONObject json = new JSONObject(result);
            try {
                int TOSAgreementInt = json.getInt("tosAgreement");
                if (TOSAgreementInt == 1) TOSAgreementRequired = 1;
            }catch (Exception e) {
            }

            // No usable session: the server message, if any, is kept, and a stored session that is
            // not yet logged out is blocked with the username saved.
            if (us == null) {
                // Obtenemos el mensaje del error en caso de que lo haya
                try {
                    if (json.getString("result").equals("ERROR")) {
                        if (json.has("msg")) {
                            setErrorMessage(outer, json.getString("msg"));
                            if (getApp(outer).userData != null) {
                                if (!getApp(outer).userData.isLoggedOut()) {
                                    DebugLog.debug("Blocking username y saving:" + username);
                                    if (username != null)
                                        getApp(outer).userData.settings.put("username", username);
                                    getApp(outer).userData.block();
                                    DbManager.saveSession();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                // Hay algún error, mostramos el error al usuario
                if (getApp(outer).userData == null) {
                    // The error differs depending on whether a stored session exists.
                    setErrorCode(outer, StringRes.loginFailed);
                } else {
                    setErrorCode(outer, StringRes.loginFailedSavedUser);
                }
            } else if (us.getAccountId() == 1 || us.getAccountId() == 3) {
                // Cuenta válida, cargamos los datos de usuario
                if (getApp(outer).userData == null) {
                    // First login: the parsed session becomes the app session, with the username
                    // and selective download flag saved.
                    getApp(outer).userData = us;
                    DebugLog.debug("Saving username:" + username);
                    getApp(outer).userData.settings.put("username", username);
                    getApp(outer).userData.settings.put(SelectiveDownloadManager.SELECTIVE_DOWNLOAD_ACTIVE, "true");
                    DbManager.saveSession();
                } else {
                    // A changed layout resets lastSync and sets LMS scope, so completeLogin takes
                    // the LMS branch again.
                    if (callIsThemeChanged(outer, us.layout)) {
                        getApp(outer).userData.lastSync = 0;
                        getApp(outer).userData.scope = AppConfig.CourseScope.LMS;
                        DbManager.saveSession();
                    }
                    // A stored session accepts an update only for the same user; another user id
                    // is rejected with invalidUser.
                    if (getApp(outer).userData.userId == us.userId) {
                        if (!getApp(outer).updateUser(us)) setErrorCode(outer, StringRes.loginFailedSavedUser);
                    } else {
                        DebugLog.debug("---> ERROR different userID:" + getApp(outer).userData.userId + " " + us.userId);
                        setErrorCode(outer, StringRes.invalidUser);
                        setErrorMessage(outer, outer.getResources().getString(StringRes.invalidUser));
                        LogEntry.logLoginError(getErrorMessage(outer), "INVALID_USER");
                    }

                    // When the intent or deep link gave a user id other than -2, it must match the
                    // session's id too.
                    if (outer.userId != -2 && getApp(outer).userData.userId != outer.userId) {
                        setErrorCode(outer, StringRes.invalidUser);
                        setErrorMessage(outer, outer.getResources().getString(StringRes.invalidUser));
                        LogEntry.logLoginError(getErrorMessage(outer), "INVALID_USER");
                    }
                }
            } else {
                // Cuenta no válida, mostramos mensaje de error
                setErrorCode(outer, StringRes.loginError);
            }

        } catch (UnknownHostException e) {
            // Host, TLS, connection and timeout failures all map to connectionError, with the
            // exception text in loginMessage.
            setErrorCode(outer, StringRes.connectionError);
            setLoginMessage(outer, e.getMessage());
            DebugLog.logException(e, "Error UnknownHostException doLogin()", true);
        } catch (SSLPeerUnverifiedException e) {
            setErrorCode(outer, StringRes.connectionError);
            setLoginMessage(outer, e.getMessage());
            DebugLog.logException(e, "Error SSLPeerUnverifiedException doLogin()", true);
        } catch (JSONException e) {
            // Leaves errorCode as it was; the check after the catch blocks can still set
            // loginError.
            setLoginMessage(outer, e.getMessage());
            DebugLog.logException(e, "Error JSONException doLogin()", true);
        } catch (BlinkConnectionException e) {
            setLoginMessage(outer, e.getMessage());
            // 403 counts as a rejected login and is forced to stay an error; other HTTP codes
            // count as connection errors.
            if (e.getStatusCode() == 403) {
                setErrorCode(outer, StringRes.loginError);
                doForceError = true;
            } else {
                setErrorCode(outer, StringRes.connectionError);
            }
            DebugLog.logException(e, "Error BlinkConnectionException " + e.getStatusCode() + " doLogin()", true);
        } catch (HttpHostConnectException e) {
            setLoginMessage(outer, e.getMessage());
            setErrorCode(outer, StringRes.connectionError);
            DebugLog.logException(e, "Error HttpHostConnectException doLogin()", true);
        } catch (SocketTimeoutException e) {
            setLoginMessage(outer, e.getMessage());
            setErrorCode(outer, StringRes.connectionError);
            DebugLog.logException(e, "Error SocketTimeoutException doLogin()", true);
        } catch (Exception e) {
            setLoginMessage(outer, e.getMessage());
            setErrorCode(outer, StringRes.loginError);
            DebugLog.logException(e, "Error doLogin():" + e.getMessage(), true);
        }

        // Runs after any outcome: the override URL and language are copied to the session and
        // saved.
        if (getApp(outer).userData != null) {
            getApp(outer).userData.overrideUrl = getApp(outer).getOverrideUrl();
            LocaleHelper.setOverride(getApp(outer).userData.language);
            callApplyLanguage(outer, us);
            DbManager.saveSession();
        }

        // With a session present and no server message, any code is cleared. For example, a saved
        // session plus SocketTimeoutException sets connectionError, which is reset to 0 here, so
        // the user enters with the stored session.
        if (getApp(outer).userData != null && getErrorMessage(outer).isEmpty() && !doForceError) {
            setErrorCode(outer, 0);
        }else if (getErrorCode(outer) == 0 && us == null && getApp(outer).userData == null) {
            // Cuenta no válida, mostramos mensaje de error
            setErrorCode(outer, StringRes.loginError);
        }

        // Show TOS Agreement only if there were no errors
        if (getErrorCode(outer) == 0 && TOSAgreementRequired == 1) {
            // Called on this worker thread, so the terms fetch runs off the UI thread and posts
            // its own UI work.
            outer.showTermsOfUse(username, us);
            AppLogger.log("login.showAgreementTOS" + ".doLogin");
        } else {

            // completeLogin touches views, so it is posted to the UI thread.
            outer.runOnUiThread(new Runnable() {
                public void run() {
                    callCompleteLogin(outer, username);
                }
            });
        }
    }
}
