/*
 * Holds the fields of one separately downloaded update file and derives, in its constructor, the
 * local path that has the URL query removed.
 */
package com.pelvilio.base.structs;

/**
 * A single file of an update (the "files" of the diff), downloaded as it is rather than in a zip.
 */
public class FileEntry {
    public String url;
    public long size;
    public String path;
    public String md5;
    public boolean installDirectly;
    /**
     * The path without its query: where the file is stored, relative to the download folders.
     */
    public String localPath;

    public FileEntry(String url, long size, String path, String hash, boolean direct) {
        this.url = url;
        this.size = size;
        this.path = path;
        this.md5 = hash;
        this.installDirectly = direct;
        int queryIdx = path.indexOf('?');
        // Example: "js/app.js?v=3" gives "js/app.js", and a path without '?' is kept as it is; a
        // null path throws here.
        this.localPath = queryIdx == -1 ? path : path.substring(0, queryIdx);
    }
}
