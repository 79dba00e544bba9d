package com.pelvilio.base.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the analytics listeners and notifies them of events.
 */
public abstract class AnalyticsTracker{

    /**
     * What each analytics provider of the bridge implements.
     */
    public interface Listener {
        void setSessionId(String sessionId);
        void onEvent(String eventName);
    }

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
            ((Listener) listener).setSessionId(sessionId);
        }
    }

    public static void notifyListeners(String eventName) {
        for (Object listener : listeners) {
            ((Listener) listener).onEvent(eventName);
        }
    }

}
