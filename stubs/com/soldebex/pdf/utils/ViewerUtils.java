// Replacement of the outside PDF SDK (com.soldebex) for this build: viewer helpers.
package com.soldebex.pdf.utils;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;

public class ViewerUtils {

    /** Shows the page of the annotation. */
    public static void jumpToAnnotation(PDFViewCtrl ctrl, Annot annot, int pageNumber) {
        ctrl.setCurrentPage(pageNumber);
    }
}
