// Replacement of the outside PDF SDK (com.soldebex) for this build: a StrikeOut annotation.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;

public class StrikeOut extends TextMarkup {

    public StrikeOut(Annot annot) {
        super(annot);
    }

    public static StrikeOut create(PDFDoc doc, Rect rect) {
        return new StrikeOut(new Annot(doc, newDict(e_StrikeOut, rect)));
    }
}
