/*
 * Keeps the user session, menu tabs, document counters and settings in four Java-serialized files,
 * and holds each one in memory as a HashMap or as an ArrayList of plain maps. The constructor
 * loads all four files once. After that the getters read only the in-memory copies, while each
 * setter replaces or merges its copy and rewrites the whole file. Writes go through a temp file
 * and keep the previous version as .old, and reads fall back to those copies, so an interrupted
 * write still leaves a copy that readDb can find. getSession rebuilds a UserSession from the maps
 * that saveSession flattened, using the same key constants.
 */
package com.pelvilio.base.db;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.MediaCaptureHelper;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.log.KeyIntegrityChecker;
import com.pelvilio.base.structs.MenuEntry;
import com.pelvilio.base.structs.NamedCount;
import com.pelvilio.base.structs.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class DbStore {
    /**
     * The .tmp file holds a write in progress and the .old file holds the previous copy; readDb
     * tries them in that order when the main file fails.
     */
    private final String tmpSuffix = ".tmp";
    private final String oldSuffix = ".old";
    private final String userDbName = "user.db";
    private final String tabsDbName = "tabs.db";
    private final String docsDbName = "docs.db";
    private final String paramsDbName = "params.db";
    private final int dbVersion = 1;
    private final String versionKey = "version";
    /**
     * sessionIdKey, docIdKey and tabIdKey share the string "id" without clashing, because each
     * lives in a different map and file.
     */
    private final String sessionIdKey = "id";
    private final String tokenKey = "token";
    private final String modeKey = "mode";
    private final String modeExpirationKey = "mode_expiration";
    private final String modeExpirationPeriodKey = "mode_expiration_period";
    private final String homePathKey = "home_path";
    private final String scopeKey = "scope";
    private final String keyName = "key";
    private final String lastUpdateKey = "last_update";
    private final String timeIntervalKey = "timeInterval";
    private final String updateExecutionTimeKey = "update_execution_time";
    private final String lastSyncroKey = "last_syncro";
    private final String newMessagesKey = "new_messages";
    private final String domainKey = "domain";
    private final String lastUpdateLmsKey = "last_update_lms";
    private final String maxSizeOver3gKey = "maxium_size_over_3g";
    private final String langKey = "lang";
    private final String allowExitButtonKey = "allowExitButton";
    private final String isResponsiveKey = "isResponsive";
    private final String downloadsZipsTimeKey = "downloadsZipsTime";
    private final String logModeKey = "logMode";
    private final String urlLocalKey = "urlLocal";
    private final String resourcesCdnPrefixKey = "resources_cdn_prefix";
    private final String baseFolderKey = "baseFolder";
    private final String tokenBackupKey = "token_backup";
    private final String themeAppKey = "themeapp";
    private final String goonlineActiveKey = "goonlineActive";
    private final String goonlineAllowedPathsKey = "goonlineAllowedPaths";
    private final String docIdKey = "id";
    private final String titleKey = "title";
    private final String iconKey = "icon";
    private final String urlKey = "url";
    private final String actionKey = "action";
    private final String tabIdKey = "id";
    private final String pageKey = "page";
    private BlinkApp appInstance;
    /**
     * Tabs and docs are lists of HashMaps keyed by the constants above, not lists of the domain
     * objects.
     */
    private HashMap userMap;
    private ArrayList tabsList;
    private ArrayList docsList;
    private HashMap paramsMap;

    /**
     * appInstance is set first because readDb builds its paths from it. A file that is missing or
     * unreadable, including both fallbacks, becomes an empty collection, so on first run
     * getSession returns null.
     */
    public DbStore() {
        appInstance = BlinkApp.getInstance();
        userMap = (HashMap) readDb(userDbName);
        if (userMap == null) userMap = new HashMap();
        tabsList = (ArrayList) readDb(tabsDbName);
        if (tabsList == null) tabsList = new ArrayList();
        docsList = (ArrayList) readDb(docsDbName);
        if (docsList == null) docsList = new ArrayList();
        paramsMap = (HashMap) readDb(paramsDbName);
        if (paramsMap == null) paramsMap = new HashMap();
    }

    /**
     * Returns the deserialized object, or null when the file and both of its fallbacks are missing
     * or unreadable. The file name is appended to internalFolder with no separator inserted.
     */
    private Object readDb(String fileName) {
        Object data = null;
        Exception ex = null;
        File f = new File(appInstance.internalFolder + fileName);
        if (f.exists()) {
            try {
                FileInputStream fs = new FileInputStream(f);
                ObjectInputStream os = new ObjectInputStream(fs);
                Object read = os.readObject();
                os.close();
                fs.close();
                return read;
            } catch (Exception e) {
                ex = e;
            }
        }
        // A main db file that can't be read falls back to its .tmp and then its .old copy
        if (!fileName.endsWith(tmpSuffix) && !fileName.endsWith(oldSuffix)) {
            Object dataTmp = readDb(fileName + tmpSuffix);
            if (dataTmp != null) {
                data = dataTmp;
            } else {
                Object dataOld = readDb(fileName + oldSuffix);
                if (dataOld != null) {
                    data = dataOld;
                } else if (ex != null) {
                    // This is logged only when every copy failed and the main file existed but
                    // could not be read; a plain missing file is silent.
                    DebugLog.logException(ex, "Error al leer db " + fileName, true);
                }
            }
        }
        return data;
    }

    /**
     * Serializes the data to name.tmp, deletes name.old, moves the current file to name.old, then
     * moves the temp file into place. Example: after user.db has become user.db.old but before
     * user.db.tmp is renamed, readDb finds user.db missing and reads user.db.tmp.
     */
    private boolean writeDb(String fileName, Object data) {
        try {
            File f = new File(appInstance.internalFolder + fileName);
            FileOutputStream fs = new FileOutputStream(appInstance.internalFolder + fileName + tmpSuffix);
            ObjectOutputStream os = new ObjectOutputStream(fs);
            os.writeObject(data);
            os.close();
            fs.close();
            File fTmp = new File(appInstance.internalFolder + fileName);
            File fOld = new File(appInstance.internalFolder + fileName + oldSuffix);
            if (fOld.exists()) {
                fOld.delete();
            }
            // At this point fTmp names the current main file. On the first write that file does
            // not exist, so no .old copy is made.
            if (fTmp.exists()) {
                fTmp.renameTo(fOld);
            }
            fTmp = new File(appInstance.internalFolder + fileName + tmpSuffix);
            fTmp.renameTo(f);
        } catch (Exception exc) {
            DebugLog.logException(exc, "Error al salvar db " + fileName, true);
            return false;
        }
        return true;
    }

    /**
     * All four save methods synchronize on this instance, so concurrent saves run one at a time.
     */
    private synchronized boolean saveUser() {
        return writeDb(userDbName, userMap);
    }

    private synchronized boolean saveTabs() {
        return writeDb(tabsDbName, tabsList);
    }

    private synchronized boolean saveDocs() {
        return writeDb(docsDbName, docsList);
    }

    private synchronized boolean saveParams() {
        return writeDb(paramsDbName, paramsMap);
    }


    /**
     * Empties all four stores on disk and in memory, and reports true whatever the individual
     * saves return.
     */
    public boolean reset() {
        userMap = new HashMap();
        this.saveUser();
        this.clearTabs();
        this.clearDocs();
        this.clearParams();
        return true;
    }

    public boolean clearDocs() {
        docsList = new ArrayList();
        return saveDocs();
    }

    /**
     * Stores one map per NamedCount, with name under "id" and count under "page"; getDocs reverses
     * this. A null docs argument throws after docsList has already been emptied in memory but
     * before anything is saved.
     */
    public boolean setDocs(ArrayList docs) {
        docsList = new ArrayList();
        for (NamedCount doc : (ArrayList<NamedCount>) docs) {
            HashMap mapaTmp = new HashMap();
            mapaTmp.put(docIdKey, doc.name);
            mapaTmp.put(pageKey, doc.count);
            docsList.add(mapaTmp);
        }
        return saveDocs();
    }

    public boolean clearParams() {
        paramsMap = new HashMap();
        return saveParams();
    }

    /**
     * Merges rather than replaces: keys absent from params keep their old values, and keys already
     * present are overwritten. A value that is not a String throws ClassCastException after the
     * earlier keys have been merged in memory but before anything is saved.
     */
    public boolean putParams(HashMap params) {
        for (String key : (Set<String>) params.keySet()) {
            paramsMap.put(key, (String) params.get(key));
        }
        return saveParams();
    }

    public boolean clearTabs() {
        tabsList = new ArrayList();
        return saveTabs();
    }

    /**
     * Flattens each MenuEntry into a map of five strings; getTabs rebuilds MenuEntry objects from
     * the same keys.
     */
    public boolean setTabs(ArrayList tabs) {
        tabsList = new ArrayList();
        for (MenuEntry tab : (ArrayList<MenuEntry>) tabs) {
            HashMap mapaTmp = new HashMap();
            mapaTmp.put(tabIdKey, tab.id);
            mapaTmp.put(titleKey, tab.title);
            mapaTmp.put(iconKey, tab.icon);
            mapaTmp.put(urlKey, tab.url);
            mapaTmp.put(actionKey, tab.action);
            tabsList.add(mapaTmp);
        }
        return saveTabs();
    }

    /**
     * Stores every session field, then rewrites the tabs and params files from the same session,
     * and returns true whatever the three saves return. The key check runs only when a session has
     * already been loaded or saved.
     */
    public boolean saveSession(UserSession user) {
        // Chequea key integrity
        if (!userMap.isEmpty()) {
            KeyIntegrityChecker.checkKeysDiffer((byte[]) userMap.get(keyName), user.getKey());
        }
        // Some keys don't match the UserSession field stored under them (modeKey holds the account
        // id). getSession reads every key back by the same name, so both methods must change
        // together. The version is written but getSession never reads it.
        userMap.put(versionKey, dbVersion);
        userMap.put(sessionIdKey, user.userId);
        userMap.put(tokenKey, user.token);
        userMap.put(modeKey, user.getAccountId());
        userMap.put(modeExpirationKey, user.createdAt);
        userMap.put(modeExpirationPeriodKey, user.expiresAt);
        userMap.put(homePathKey, user.homePath);
        // The enum is stored by its ordinal, so reordering AppConfig.CourseScope would map saved
        // sessions to a different scope.
        userMap.put(scopeKey, user.scope.ordinal());
        userMap.put(keyName, user.getKey());
        userMap.put(lastUpdateKey, user.lastSync);
        userMap.put(timeIntervalKey, user.timeInterval);
        userMap.put(updateExecutionTimeKey, user.updateExecutionTime);
        userMap.put(lastSyncroKey, user.lastSyncro);
        userMap.put(newMessagesKey, user.newMessages);
        userMap.put(domainKey, user.domain);
        userMap.put(lastUpdateLmsKey, user.lastUpdateLms);
        userMap.put(maxSizeOver3gKey, user.maxSizeOver3g);
        userMap.put(langKey, user.language);
        userMap.put(allowExitButtonKey, user.allowExitButton);
        userMap.put(isResponsiveKey, user.responsive);
        userMap.put(downloadsZipsTimeKey, user.downloadsZipsTime);
        userMap.put(logModeKey, user.logMode);
        userMap.put(urlLocalKey, user.overrideUrl);
        userMap.put(resourcesCdnPrefixKey, user.resourcesCdnPrefix);
        userMap.put(baseFolderKey, user.baseFolder);
        userMap.put(tokenBackupKey, user.tokenBackup);
        userMap.put(themeAppKey, user.layout);
        userMap.put(goonlineActiveKey, user.goonlineActive);
        // Stored as List.toString text, so a list of a and b becomes "[a, b]". A null list throws
        // here, after userMap has been updated in memory but before it is saved.
        String goonlineAllowedPathsString = user.goonlineAllowedPaths.toString();
        userMap.put(goonlineAllowedPathsKey, goonlineAllowedPathsString);
        this.saveUser();

        this.setTabs(user.tabs);
        this.putParams(user.settings);

        return true;
    }

    /**
     * Returns null when no session was loaded or saved. Every field read through a direct unboxing
     * cast must be present and of the stored type, or this throws. Only isResponsive,
     * downloadsZipsTime and goonlineActive fall back to false, 0 and false when they are absent.
     */
    public UserSession getSession() {
        if (userMap.isEmpty()) return null;

        int sessionId = (Integer) userMap.get(sessionIdKey);
        String token = (String) userMap.get(tokenKey);
        int mode = (Integer) userMap.get(modeKey);
        long modeExpiration = (Long) userMap.get(modeExpirationKey);
        long modeExpirationPeriod = (Long) userMap.get(modeExpirationPeriodKey);
        String homePath = (String) userMap.get(homePathKey);
        // A stored ordinal beyond the current enum size throws ArrayIndexOutOfBoundsException.
        AppConfig.CourseScope scope = AppConfig.CourseScope.values()[(Integer) userMap.get(scopeKey)];
        byte[] key = (byte[]) userMap.get(keyName);
        long lastUpdate = (Long) userMap.get(lastUpdateKey);
        int timeInterval = (Integer) userMap.get(timeIntervalKey);
        long updateExecutionTime = (Long) userMap.get(updateExecutionTimeKey);
        long lastSyncro = (Long) userMap.get(lastSyncroKey);
        int newMessages = (Integer) userMap.get(newMessagesKey);
        String domain = (String) userMap.get(domainKey);
        long lastUpdateLms = (Long) userMap.get(lastUpdateLmsKey);
        int maxSizeOver3g = (Integer) userMap.get(maxSizeOver3gKey);
        String lang = (String) userMap.get(langKey);
        boolean allowExitButton = (Boolean) userMap.get(allowExitButtonKey);
        Object responsiveObj = userMap.get(isResponsiveKey);
        boolean isResponsive = responsiveObj == null ? false : (Boolean) responsiveObj;
        Object downTimeObj = userMap.get(downloadsZipsTimeKey);
        int downloadsZipsTime = downTimeObj == null ? 0 : (Integer) downTimeObj;
        String logMode = (String) userMap.get(logModeKey);
        String urlLocal = (String) userMap.get(urlLocalKey);
        String resourcesCdnPrefix = (String) userMap.get(resourcesCdnPrefixKey);
        String baseFolder = (String) userMap.get(baseFolderKey);
        String tokenBackup = (String) userMap.get(tokenBackupKey);
        String themeApp = (String) userMap.get(themeAppKey);
        Object goonlineActiveObj = userMap.get(goonlineActiveKey);
        boolean goonlineActive = goonlineActiveObj == null ? false : (Boolean) goonlineActiveObj;
        String goonlineAllowedPathsString = (String) userMap.get(goonlineAllowedPathsKey);
        List goonlineAllowedPaths = new ArrayList<>();
        try {
            if (goonlineAllowedPathsString != null) {
                // Strip the surrounding brackets left by List.toString()
                goonlineAllowedPathsString = goonlineAllowedPathsString.substring(1, goonlineAllowedPathsString.length() - 1);
                // Example: "[a, b]" becomes "a, b" before splitting, and a saved empty list "[]"
                // becomes an empty string. A string shorter than two characters throws from
                // substring; that is caught below and leaves the list empty.
                goonlineAllowedPaths = MediaCaptureHelper.getInstance().splitCommaList(goonlineAllowedPathsString);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex, "ERROR reading goonlineAllowedPathsString:" + ex.getMessage(), true);
        }

        UserSession session = new UserSession(sessionId, token, mode, modeExpiration, modeExpirationPeriod, homePath, scope, lastUpdate, lastUpdateLms, timeInterval, key, true, updateExecutionTime, lastSyncro, newMessages, domain, maxSizeOver3g, lang, allowExitButton, isResponsive, downloadsZipsTime, logMode, urlLocal, resourcesCdnPrefix, baseFolder, tokenBackup, themeApp, goonlineActive, goonlineAllowedPaths);
        // Tabs, counters and settings come from the in-memory lists, not from userMap. settings is
        // the paramsMap object itself, so changes through the session alter this store's map.
        session.tabs = getTabs();
        session.counters = getDocs();
        session.settings = getParams();
        return session;
    }

    /**
     * Converts the stored maps back to NamedCount objects; String.valueOf turns a null id into
     * "null". A malformed entry ends the loop, so only the entries before it are returned, and the
     * error is logged.
     */
    public ArrayList getDocs() {
        ArrayList ret = new ArrayList();
        try {
            for (HashMap docEntry : (ArrayList<HashMap>) docsList) {
                String id = String.valueOf(docEntry.get(docIdKey));
                int page = (Integer) docEntry.get(pageKey);
                NamedCount docTmp = new NamedCount(id, page);
                ret.add(docTmp);
            }
        } catch (Exception e) {
            DebugLog.error("Exception reading user.docs" + e.getMessage());
            AppLogger.log("error.reading.getDocs");
            DebugLog.logException(e, "Error reading getDocs when getUser", true);
        }
        return ret;
    }

    /**
     * Returns the live map, not a copy, so the caller's changes reach what saveParams later
     * writes.
     */
    public HashMap getParams() {
        return paramsMap;
    }

    /**
     * Unlike getDocs, a malformed entry here throws to the caller instead of ending the loop
     * quietly.
     */
    public ArrayList getTabs() {
        ArrayList ret = new ArrayList();
        for (HashMap tabsEntry : (ArrayList<HashMap>) tabsList) {
            String id = (String) tabsEntry.get(tabIdKey);
            String title = (String) tabsEntry.get(titleKey);
            String icon = (String) tabsEntry.get(iconKey);
            String url = (String) tabsEntry.get(urlKey);
            String action = (String) tabsEntry.get(actionKey);
            MenuEntry menuTmp = new MenuEntry(id, title, icon, url, action);
            ret.add(menuTmp);
        }
        return ret;
    }
}
