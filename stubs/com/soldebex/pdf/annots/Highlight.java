// Replacement of the outside PDF SDK (com.soldebex) for this build: a Highlight annotation.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;

public class Highlight extends TextMarkup {

    public Highlight(Annot annot) {
        super(annot);
    }

    public static Highlight create(PDFDoc doc, Rect rect) {
        return new Highlight(new Annot(doc, newDict(e_Highlight, rect)));
    }
}
