package com.pelvilio.base.log;

/**
 * Backend behind AppLogger. AppLogger.init picks the Crashlytics or the no-op implementation.
 */
interface CrashReporter {
    void recordException(Exception e);
    void log(String message);
    void setKey(String key, String value);
    /**
     * CrashlyticsReporter stores this id as the Crashlytics user id.
     */
    void setUserId(int userId);
    void setBooleanKey(String key, boolean value);
}
