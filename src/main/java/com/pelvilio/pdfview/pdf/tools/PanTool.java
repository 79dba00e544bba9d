/*
 * Pan tool that shows the page number indicator. On construction it also records in the default
 * shared preferences that the author name prompt has been asked, so the flag reads true from then
 * on.
 */
package com.pelvilio.pdfview.pdf.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.Pan;

public class PanTool extends Pan {
    private static final String PREF_AUTHOR_NAME_HAS_BEEN_ASKED = "pref_author_name_has_been_asked";

    public PanTool(PDFViewCtrl ctrl) {
        super(ctrl);
        setPageNumberIndicatorVisible(true);

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mPdfViewCtrl.getContext());
        boolean hasAuthorNameBeenAsked = preferences.getBoolean(PREF_AUTHOR_NAME_HAS_BEEN_ASKED, false);

        // The flag is written only while it is absent or false. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        if (!hasAuthorNameBeenAsked) {
            // mark the author name prompt as already shown
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_AUTHOR_NAME_HAS_BEEN_ASKED, true);
            editor.apply();

        }

    }
}
