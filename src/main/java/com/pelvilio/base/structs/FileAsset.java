package com.pelvilio.base.structs;

public class FileAsset {
    public String url;
    private String content;
    public long size;
    public String checksum;
    public boolean installDirectly;
    private String fileName;
    private String prefix;

    public FileAsset( String url,  String content, long size, String checksum, boolean installDirectly, String prefix) {
        this.url = url;
        this.content = content;
        this.size = size;
        this.checksum = checksum;
        this.installDirectly = installDirectly;
        // url must not be null. split drops trailing empty strings, so "a/b/c.pdf" gives "c.pdf",
        // "a/b/" gives "b", and a url without "/" is kept whole.
        String[] parts = url.split("/");
        fileName = parts[parts.length - 1];
        this.prefix = prefix;
    }

    public byte[] getContentBytes() {
        // Null and empty content both return null, never an empty array.
        if ((content == null) || content.isEmpty())
            return null;  // empty content
        // Encodes with the platform default charset.
        return content.getBytes();
    }

    public String getFileName() {
        return fileName;
    }

    public String getPrefix() {
        return prefix;
    }
}
