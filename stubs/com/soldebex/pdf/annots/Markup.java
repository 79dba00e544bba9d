// Replacement of the outside PDF SDK (com.soldebex) for this build: a markup annotation (one that
// can carry a popup note and an author), kept as its Apache PDFBox dictionary.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Markup extends Annot {

    public Markup(Annot annot) {
        super(annot);
    }

    /** The popup note, or null when there is none. */
    public Popup getPopup() {
        COSBase p = dict.getDictionaryObject(COSName.POPUP);
        return p instanceof COSDictionary ? new Popup(new Annot(doc, (COSDictionary) p)) : null;
    }

    public void setPopup(Popup popup) {
        dict.setItem(COSName.POPUP, popup.getSDFDict());
    }

    /** The author. */
    public String getTitle() {
        return dict.getString(COSName.T);
    }
}
