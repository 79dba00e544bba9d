/*
 * Forwards each crash-report call to Firebase Crashlytics. The constructor first tags the report
 * with app-wide context: the proxy address when one is set, the default environment on non-pro
 * builds, the base folder, the device type and the login domain once user data exists.
 * AppLogger.init picks this reporter when AppConfig.showSplash is true and then routes all its
 * calls through it.
 */
package com.pelvilio.base.log;

import android.content.Context;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.ProConfig;
import com.pelvilio.base.helpers.DisplayHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class CrashlyticsReporter implements CrashReporter {

    private static final BlinkApp app = BlinkApp.getInstance();

    public CrashlyticsReporter(Context context) {
        if (BlinkApp.hasProxy()) {
            setKey("proxy", BlinkApp.getProxyAddress());
        }
        if (!BlinkApp.isProVersion()) {
            setKey("ENTORNO", ProConfig.defaultEnvironment.name());
        }
        if (BlinkApp.getInstance().baseFolder != null) {
            setKey("blink.baseFolder", BlinkApp.getInstance().baseFolder);
        }

        setKey("blink.type.device", (DisplayHelper.isTablet()) ? "tablet" : "mobile");

        // The domain key is only added when user data is already loaded at the moment
        // AppLogger.init runs.
        if (BlinkApp.getInstance().userData != null) {
            setKey("domain.login", BlinkApp.getInstance().userData.domain);
        }
    }

    @Override
    public void recordException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    public void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void setKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setUserId(int userId) {
        // Crashlytics takes a string user id, so the int is converted; for example 42 is sent as
        // "42".
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userId));
    }

    @Override
    public void setBooleanKey(String key, boolean value) {
        // The boolean overload of setCustomKey keeps the value typed rather than sending it as
        // text.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
