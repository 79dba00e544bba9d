/*
 * Holds the logged-in user's session: token, account, timing and sync values, display settings,
 * named counters and a key kept only in encrypted form. The constructor encrypts a plain key
 * through BlinkApp, and getDecryptedKey decrypts it on demand. Counters are found by name and read
 * as 1 when absent. setCounter saves through DbManager after each change. block and isLoggedOut
 * both work on token, and copyFrom refreshes a session in place from another one.
 */
package com.pelvilio.base.structs;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.KeyIntegrityChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class UserSession {
    private int accountId;
    public int userId;
    public String token = null;

    public long lastSync;
    public long lastUpdateLms;
    public long createdAt;
    public long expiresAt;
    public int timeInterval;
    public String language;
    public String domain;
    public String homePath;
    public String logMode;
    public int maxSizeOver3g = 0;
    public boolean allowExitButton = false;
    public boolean responsive = false;
    public String tokenBackup = null;
    public String baseFolder = null;
    public String resourcesCdnPrefix = null;
    public int newMessages;
    public String layout = null;
    public AppConfig.CourseScope scope;
    public int downloadsZipsTime = 0;
    public long updateExecutionTime = 0;
    public long lastSyncro = 0;
    public boolean goonlineActive = false;
    public List goonlineAllowedPaths = new ArrayList();
    public String overrideUrl = null;
    /**
     * Holds NamedCount entries; findCounter casts the raw list back to NamedCount when searching
     * it.
     */
    public ArrayList counters = new ArrayList<NamedCount>(); // named counters
    public HashMap settings = new HashMap();
    public ArrayList tabs = new ArrayList();

    /**
     * Key, stored encrypted
     */
    private byte[] encryptedKey;

    /**
     * A linear search that returns the first counter whose name equals the given name, or null.
     */
    private NamedCount findCounter(String name) {
        for (NamedCount count: (ArrayList<NamedCount>)counters) {
            if (count.name.equals(name))
                return count;
        }

        return null;  // not found
    }

    public String getResourcesCdnPrefix() { return resourcesCdnPrefix; }

    // return counter with specified name in counters. If not found, return a 1
    public int getCounterValue(String key) {
        NamedCount c = null;
        c = findCounter(key);
        if (c == null) {
            return 1;
        } else {
            return c.count;
        }
    }

    /**
     * Returns the stored bytes as they are, still encrypted.
     */
    public byte[] getKey() {
        return encryptedKey;
    }
    /**
     * Decrypts through BlinkApp on every call and hands the result to
     * KeyIntegrityChecker.checkNotNull before returning it.
     */
    public byte[] getDecryptedKey() {
        byte[] decrypted = BlinkApp.DecryptKey(encryptedKey);
        KeyIntegrityChecker.checkNotNull(decrypted);
        return decrypted;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getLayout()  {
        // A null layout reads as "responsive"; any set value, an empty one included, is returned
        // as it is.
        if (layout==null)
            return "responsive";
        return layout;
    }

    public String getBaseFolder() {
        return baseFolder;
    }

    public boolean isLoggedOut() {
        return token == null;
    }

    /**
     * This is called when the user gets blocked.
     */
    public void block() {
        // The flag is stored before token is cleared, so isLoggedOut then returns true.
        // tokenBackup is left unchanged.
        AppLogger.setBooleanKey("user.blocked.login", true);
        token = null;
    }

    /**
     * Both branches persist with DbManager.saveDocs, so every call writes, even when the value is
     * unchanged. Example: setCounter("x", 5) on a session without "x" adds it, and
     * getCounterValue("x") then returns 5 instead of 1.
     */
    public void setCounter(String key,int val) {
        NamedCount c = null;
        c = findCounter(key);
        if (c == null){
            // if the counter does not exist, create it with the value specified
            NamedCount newCounter = new NamedCount(key,val);
            counters.add(newCounter);
            DbManager.saveDocs();
        } else {
            // counter exists, set it
            c.count = val;
            DbManager.saveDocs();
        }
    }

    public void setBaseFolder(String baseFolder) {
        this.baseFolder = baseFolder;
    }

    /**
     * customKey is stored untouched when isEncryptedKey is true; otherwise the stored value is
     * whatever BlinkApp.EncryptKey returns for it. counters and settings are not touched here, so
     * they start empty.
     */
    public UserSession( int userId, String token, int accountId, long createdAt, long expiresAt,
                        String homePath, AppConfig.CourseScope scope,
                        long lastSync, long lastUpdateLms, int timeInterval, byte[] customKey, boolean isEncryptedKey,
                        long updateExecutionTime, long lastSyncro, int newMessages, String domain,
                        int maxSizeOver3g, String language, boolean allowExitButton, boolean responsive, int downloadsZipsTime,
                        String logMode, String overrideUrl, String resourcesCdnPrefix, String baseFolder, String tokenBackup, String layout,
                        boolean goonlineActive, List list) {
        this.userId = userId;
        this.token = token;
        this.accountId = accountId;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.homePath = homePath;
        this.scope = scope;
        // Encrypt key only if it's not encrypted
        if (isEncryptedKey)
            encryptedKey = customKey;
        else
            encryptedKey = BlinkApp.EncryptKey(customKey);
        this.lastSync = lastSync;
        this.lastUpdateLms = lastUpdateLms;
        this.timeInterval = timeInterval;
        this.updateExecutionTime = updateExecutionTime;
        this.lastSyncro = lastSyncro;
        this.newMessages =  newMessages;
        this.domain = domain;
        this.maxSizeOver3g = maxSizeOver3g;
        this.language = language;
        this.allowExitButton = allowExitButton;
        this.responsive = responsive;
        this.downloadsZipsTime = downloadsZipsTime;
        this.logMode = logMode;
        this.overrideUrl = overrideUrl;
        this.resourcesCdnPrefix =  resourcesCdnPrefix;
        this.baseFolder =   baseFolder;
        this.tokenBackup =   tokenBackup;
        this.layout =   layout;
        this.goonlineActive =  goonlineActive;
        // A null list becomes empty, so goonlineAllowedPaths is never null after construction.
        if (list == null)
            list = new ArrayList();
        this.goonlineAllowedPaths = list;
        // tabs always starts empty, whatever the caller holds.
        tabs = new ArrayList();
    }

    /**
     * Copy the session fields from another session
     */
    public void copyFrom(UserSession other) {
        // userId, scope, lastSync, lastUpdateLms, updateExecutionTime, lastSyncro, newMessages,
        // downloadsZipsTime, overrideUrl, counters, settings and the key keep this session's values.
        // tabs and goonlineAllowedPaths become the same list objects as in other.
        token = other.token;
        accountId = other.accountId;
        createdAt = other.createdAt;
        expiresAt = other.expiresAt;
        homePath = other.homePath;
        timeInterval = other.timeInterval;
        // After this line both sessions share one tabs list, so a tab added through either one is
        // seen by both.
        tabs = other.tabs;
        domain = other.domain;
        maxSizeOver3g = other.maxSizeOver3g;
        language = other.language;
        allowExitButton = other.allowExitButton;
        responsive = other.responsive;
        logMode = other.logMode;
        resourcesCdnPrefix = other.resourcesCdnPrefix;
        baseFolder = other.baseFolder;
        tokenBackup = other.tokenBackup;
        layout = other.layout;
        goonlineActive = other.goonlineActive;
        goonlineAllowedPaths = other.goonlineAllowedPaths;
    }
}
