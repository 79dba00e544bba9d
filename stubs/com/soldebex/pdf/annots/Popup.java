// Replacement of the outside PDF SDK (com.soldebex) for this build: the popup window of a note.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.cos.COSName;

public class Popup extends Annot {

    public Popup(Annot annot) {
        super(annot);
    }

    public static Popup create(PDFDoc doc, Rect rect) {
        return new Popup(new Annot(doc, newDict(e_Popup, rect)));
    }

    public void setParent(Annot parent) {
        dict.setItem(COSName.PARENT, parent.getSDFDict());
    }
}
