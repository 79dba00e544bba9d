// Replacement of the outside PDF SDK (com.soldebex) for this build: a link annotation.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Action;
import com.soldebex.pdf.Annot;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Link extends Annot {

    public Link(Annot annot) {
        super(annot);
    }

    /** The action run by the link; invalid when the link has none. */
    public Action getAction() {
        COSBase a = dict.getDictionaryObject(COSName.A);
        return new Action(a instanceof COSDictionary ? (COSDictionary) a : null);
    }
}
