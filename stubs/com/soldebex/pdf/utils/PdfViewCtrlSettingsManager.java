// Replacement of the outside PDF SDK (com.soldebex) for this build: viewer settings kept in the default
// shared preferences.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PdfViewCtrlSettingsManager {

    private static void put(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setPrintDocumentMode(Context context, boolean value) {
        put(context, "pref_print_document", value);
    }

    public static void setPrintAnnotationsMode(Context context, boolean value) {
        put(context, "pref_print_annotations", value);
    }

    public static void setPrintSummaryMode(Context context, boolean value) {
        put(context, "pref_print_summary", value);
    }
}
