package com.pelvilio.base.analytics;

import android.support.v4.media.session.b;

import java.util.ArrayList;
import java.util.List;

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
            b.a(listener);
            throw null;
        }
    }

    public static void notifyListeners(String eventName) {
        for (Object listener : listeners) {
            b.a(listener);
            throw null;
        }
    }

}
