/*
 * Freehand drawing tool switched to multi-stroke mode and marked as started from the edit toolbar;
 * it is constructed only within its package.
 */
package com.pelvilio.pdfview.pdf.tools;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.FreehandCreate;

public class MultiStrokeFreehandTool extends FreehandCreate {

    MultiStrokeFreehandTool(PDFViewCtrl pdfViewCtrl) {
        super(pdfViewCtrl);
        setMultiStrokeMode(true);
        setFromEditToolbar(true);
    }

}
