/*
 * Describes one downloadable file: its url, size, checksum, an optional key and a prefix, with the
 * file name taken from the url's last path segment.
 */
package com.pelvilio.base.structs;

public class FileAsset {
    public String url;
    private String key;
    public long size;
    public String checksum;
    public boolean installDirectly;
    private String fileName;
    private String prefix;

    public FileAsset( String url,  String key, long size, String checksum, boolean installDirectly, String prefix) {
        this.url = url;
        this.key = key;
        this.size = size;
        this.checksum = checksum;
        this.installDirectly = installDirectly;
        // Example: "host/pack/a.zip" gives "a.zip". split drops trailing empty strings, so a url
        // ending in "/" yields the segment before that slash.
        String[] parts = url.split("/");
        fileName = parts[parts.length - 1];
        this.prefix = prefix;
    }

    public byte[] getKeyBytes() {
        // Null and empty keys both return null, never an empty array.
        if ((key == null) || key.isEmpty())
            return null;  // empty key
        // getBytes uses the platform default charset.
        return key.getBytes();
    }

    public String getFileName() {
        return fileName;
    }

    public String getPrefix() {
        return prefix;
    }
}
