/*
 * Writes messages to Logcat under the tag "BDebug", filtered against AppConfig.logLevel.
 * logException can also pass the exception on to AppLogger's crash reporter.
 */
package com.pelvilio.base.log;

import android.util.Log;

import com.pelvilio.base.config.AppConfig;

public abstract class DebugLog {
    public static void debug(String message) {
        if (isLoggable(AppConfig.LogLevel.DEBUG)) {
            Log.d("BDebug", message);
        }
    }

    public static void error(String message) {
        if (isLoggable(AppConfig.LogLevel.ERROR)) {
            Log.e("BDebug", message);
        }
    }

    public static void info(String message) {
        if (isLoggable(AppConfig.LogLevel.INFO)) {
            Log.i("BDebug", message);
        }
    }

    /**
     * Reporting through AppLogger depends only on saveLog, so it happens even when ERROR output is
     * filtered out. The cause message is printed through warning, so it also needs WARNING to
     * pass.
     */
    public static void logException(Exception e, String causeMessage, boolean saveLog) {
        if (isLoggable(AppConfig.LogLevel.ERROR)) {
            if (causeMessage != null) {
                warning(causeMessage);
            }
            e.printStackTrace();
        }
        if (saveLog) {
            AppLogger.recordException(e, causeMessage);

        }
    }

    /**
     * A level passes when its ordinal is not greater than that of AppConfig.logLevel. For example,
     * a level with ordinal 0 passes when logLevel has ordinal 2, but not the other way round.
     */
    private static boolean isLoggable(AppConfig.LogLevel level) {
        return level.ordinal() <= AppConfig.logLevel.ordinal();
    }

    public static void verbose(String message) {
        if (isLoggable(AppConfig.LogLevel.VERBOSE)) {
            Log.v("BDebug", message);
        }
    }

    public static void warning(String message) {
        if (isLoggable(AppConfig.LogLevel.WARNING)) {
            Log.w("BDebug", message);
        }
    }
}
