// Replacement of the outside PDF SDK (com.soldebex) for this build: library set-up. The document
// work is done by Apache PDFBox, which needs no set-up; the values passed are kept.
package com.soldebex.pdf;

import android.content.Context;

import org.apache.pdfbox.util.Version;

import java.util.ArrayList;
import java.util.List;

public class PDFNet {
    private static Context appContext;
    private static int resourceId;
    private static String licenseKey;
    private static boolean diskCaching;
    private static final List<String> resourcePaths = new ArrayList<>();

    public static void initialize(Context context, int rawResourceId, String key) {
        appContext = context.getApplicationContext();
        resourceId = rawResourceId;
        licenseKey = key;
    }

    public static String getVersion() {
        return "PDFBox " + Version.getVersion();
    }

    public static void addResourceSearchPath(String path) {
        resourcePaths.add(path);
    }

    public static void setDefaultDiskCachingEnabled(boolean enabled) {
        diskCaching = enabled;
    }
}
