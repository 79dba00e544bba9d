/*
 * Eraser tool whose constructor sets mForceSameNextToolMode to true.
 */
package com.pelvilio.pdfview.pdf.tools;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.Eraser;

public class EraserTool extends Eraser {

    public EraserTool(PDFViewCtrl ctrl) {
        super(ctrl);
        mForceSameNextToolMode = true;
    }
}
