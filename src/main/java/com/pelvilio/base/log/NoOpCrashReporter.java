/*
 * Accepts every CrashReporter call and does nothing. AppLogger uses it when AppConfig.showSplash
 * is false, so callers never need to check which reporter is active.
 */
package com.pelvilio.base.log;

import android.content.Context;

class NoOpCrashReporter implements CrashReporter {
    public NoOpCrashReporter(Context applicationContext) {}

    @Override
    public void recordException(Exception e) {

    }

    @Override
    public void log(String message) {

    }

    @Override
    public void setKey(String key, String value) {

    }

    @Override
    public void setUserId(int userId) {

    }

    @Override
    public void setBooleanKey(String key, boolean value) {

    }
}
