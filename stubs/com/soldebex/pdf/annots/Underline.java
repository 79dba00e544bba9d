// Replacement of the outside PDF SDK (com.soldebex) for this build: a Underline annotation.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;

public class Underline extends TextMarkup {

    public Underline(Annot annot) {
        super(annot);
    }

    public static Underline create(PDFDoc doc, Rect rect) {
        return new Underline(new Annot(doc, newDict(e_Underline, rect)));
    }
}
