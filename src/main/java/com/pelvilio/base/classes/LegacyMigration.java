/*
 * Handles a one-time move of Java-serialized data into SharedPreferences through static helpers. A
 * boolean flag records whether the move has finished, and it is stored under one name used both as
 * the preferences file and as its key. loadLegacyObject reads an object back from its ".old" file,
 * and deleteLegacyFiles removes the plain, ".old" and ".tmp" files for a name.
 */
package com.pelvilio.base.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * handle the migration to sharedPrefs
 */

abstract class LegacyMigration {

    /**
     * Defaults to false, so a device where markMigrationDone never ran reports the migration as
     * still pending.
     */
    static boolean isMigrationDone() {
        Context context = BlinkApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("migrateToSharedPrefeDone", Context.MODE_PRIVATE);
        return prefs.getBoolean("migrateToSharedPrefeDone", false);
    }

    /**
     * Path and name are joined with no separator, so path must end in one: "/data/files/" with
     * "root" reads "/data/files/root.old". Returns null when that file is missing or when opening
     * or deserializing it fails; the error is logged rather than thrown.
     */
    static Object loadLegacyObject(String path, String objectName) {
        objectName += ".old";
        File file = new File(path + objectName);
        if (file.exists()) {
            try (FileInputStream fin = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fin)) {
                Object o = ois.readObject();
                DebugLog.debug("---> load migrateLoadRootObject: " + objectName + " : " +o);
                return o;
            } catch (Exception e) {
                DebugLog.error("---> Error migrateLoadRootObject: " + objectName);
                DebugLog.logException(e, "Error migrateLoadRootObject: " + objectName, true);
            }
        }
        DebugLog.debug("---> load migrateLoadRootObject: " + objectName);
        return null;
    }

    /**
     * Unlike loadLegacyObject, this also removes the file named exactly fileName, besides its
     * ".old" and ".tmp" companions; each is deleted only if it exists.
     */
    static void deleteLegacyFiles(String folderPath, String fileName) {
        DebugLog.debug("---> delete files serialize: " + fileName);
        File filePath = new File(folderPath + fileName);
        if (filePath.exists()) {
            filePath.delete();
        }
        File BackupFilePath = new File(folderPath + fileName + ".old");
        if (BackupFilePath.exists()) {
            BackupFilePath.delete();
        }
        File tempFilePath = new File(folderPath + fileName + ".tmp");
        if (tempFilePath.exists()) {
            tempFilePath.delete();
        }
    }

    static void markMigrationDone() {
        Context context = BlinkApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("migrateToSharedPrefeDone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("migrateToSharedPrefeDone", true);
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // later isMigrationDone in this process already sees true.
        editor.apply();
    }
}
