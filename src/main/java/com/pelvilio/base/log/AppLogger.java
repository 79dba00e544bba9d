package com.pelvilio.base.log;

import android.content.Context;

import com.pelvilio.base.config.AppConfig;

public abstract class AppLogger {
    /**
     * Null until init runs. Before that, every method here returns without doing anything.
     */
    private static CrashReporter reporter;

    /**
     * Associate key-value pair
     * @param key the key
     * @param value the value in String format, null value will be replaced by "null"
     */
    static public void setKey(String key, String value) {
        if (reporter == null){
            return;
        }
        reporter.setKey(key,value == null ? "null" : value);
    }

    static public void setBooleanKey(String key, boolean value) {
        if (reporter == null){
            return;
        }
        reporter.setBooleanKey(key,value);
    }

    /**
     *  Log message to send with the report
     * @param message the message replaced when null with "null"
     */
    static public void log(String message) {
        if (reporter == null){
            return;
        }
        if (message == null) message = "null";
        reporter.log(message);
    }

    /**
     * Calling this again replaces the current reporter.
     */
    static public void init(Context context, String curlogin) {
        // When showSplash is false, crash reporting goes to the no-op reporter.
        if (!AppConfig.showSplash) {
            reporter = new NoOpCrashReporter(context);
        }else{
            reporter = new CrashlyticsReporter(context);
        }
    }

    /**
     * Reached from DebugLog.logException only when saveLog is true.
     */
    static void recordException(Exception e, String CauseMessage) {
        if (reporter == null){
            return;
        }

        // A null cause is stored as an empty string here, while the public setKey would store
        // "null".
        reporter.setKey("latest.error.message", CauseMessage == null ? "" : CauseMessage);
        reporter.setKey("latest.exception.message", e.getMessage());
        reporter.recordException(e);
    }

    static public void setUserId(int userId) {
        if (reporter == null){
            return;
        }
        reporter.setUserId(userId);
    }

}
