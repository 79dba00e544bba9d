package com.pelvilio.base.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the analytics listeners and notifies them of events.
 */
public abstract class AnalyticsTracker{

    /*----------- CONFIGURATION METHODS -----------------*/

    private static List listeners = new ArrayList<>();
    /**
     * Static state shared by all callers. setListeners stores the given list reference and the
     * session id together.
     */
    private static String sessionId = null;

    public static void setListeners(List listeners, String sessionId) {
        AnalyticsTracker.listeners = listeners;
        AnalyticsTracker.sessionId = sessionId;
        for (Object listener : listeners) {
            Objects.requireNonNull(listener);
            throw null;
        }
    }

    public static void notifyListeners(String eventName) {
        for (Object listener : listeners) {
            Objects.requireNonNull(listener);
            throw null;
        }
    }

}
