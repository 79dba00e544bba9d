/*
 * Passes a color post-process mode to the view control and prints any PDFNetException trace.
 * setViewCtrl must come first, since a null control makes setColorMode throw NullPointerException.
 */
package com.pelvilio.pdfview.pdf.ui;

import android.app.Activity;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFViewCtrl;

class ColorModeHelper {
    private Activity activity;
    private PDFViewCtrl viewCtrl;


    ColorModeHelper(Activity activity) {
        this.activity = activity;
    }

    void setColorMode(int mode) {
        try {
            viewCtrl.setColorPostProcessMode(mode);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    void setViewCtrl(PDFViewCtrl viewCtrl) {
        this.viewCtrl = viewCtrl;
    }

}
