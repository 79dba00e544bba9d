/*
 * Groups one sync result: an id, a last-modified time, zip assets, file entries, a message count
 * and elements to check.
 */
package com.pelvilio.base.structs;

import java.util.ArrayList;
import java.util.List;

public class SyncState {
    public long id;
    public long lastModified;
    public ArrayList<FileAsset> zips;
    public ArrayList<FileEntry> files;
    public int messages;
    public List elementsToCheck;

    /**
     * The int id widens to the long field, and the lists are stored as the same objects the caller
     * passed.
     */
    public SyncState(int id, long lastModified, ArrayList zips, ArrayList files, int messages, List elementsToCheck) {
        this.id = id;
        this.lastModified = lastModified;
        this.zips = zips;
        this.files = files;
        this.messages = messages;
        this.elementsToCheck = elementsToCheck;
    }
}
