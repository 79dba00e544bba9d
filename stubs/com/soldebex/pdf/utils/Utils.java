// Replacement of the outside PDF SDK (com.soldebex) for this build: small helpers.
package com.soldebex.pdf.utils;

import android.graphics.Color;

public class Utils {

    /** The colour with its alpha multiplied by the factor. */
    public static int adjustAlphaColor(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
