/*
 * Looks up MIME types with Android's MimeTypeMap from an extension, a URL, a File's name or a
 * path.
 */
package com.pelvilio.base.helpers;

import android.webkit.MimeTypeMap;

import java.io.File;

public abstract class MimeTypes {
    public static String mimeFromExtension(String ext) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static String mimeFromUrl(String path) {
        return mimeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
    }

    public static String mimeFromFile(File file) {
        return mimeFromPath(file.getName());
    }

    public static String mimeFromPath(String path) {
        // Drops the query and takes the text after the last dot, e.g. "a.tar.gz?x=1" gives "gz"; a
        // path with no dot gives null.
        path = UrlHelper.stripQuery(path);
        int point = path.lastIndexOf(".");
        if(point == -1) return null;
        return mimeFromExtension(path.substring(point + 1));
    }
}
