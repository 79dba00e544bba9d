/*
 * Static front over one shared DbStore. init must run first, because it creates the store and
 * caches the app whose userData the save methods read; before that, the other methods throw
 * NullPointerException.
 */
package com.pelvilio.base.db;

import android.webkit.CookieManager;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.structs.UserSession;

public abstract class DbManager {

    private static DbStore store;
    private static BlinkApp app;

    public static void init() {
        app = BlinkApp.getInstance();
        store = new DbStore();
    }

    public static UserSession getSession() {
        return store.getSession();
    }

    public static boolean clearAll() {
        CookieManager.getInstance().removeAllCookie();
        return store.reset();
    }

    public static boolean saveSession() {
        return store.saveSession(app.userData);
    }

    public static boolean saveDocs() {
        // Only the document counters are rewritten here; the user, tabs and params files are left
        // as they are.
        return store.setDocs(app.userData.counters);
    }
}
