// Replacement of the outside PDF SDK (com.soldebex) for this build: a form field widget, here used for
// the image pins the app puts on its pages.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Widget extends Annot {
    private static final COSName[] STATES = {COSName.N, COSName.R, COSName.D};

    public Widget(Annot annot) {
        super(annot);
    }

    /** A widget of the field, added to the field's kids. */
    public static Widget create(PDFDoc doc, Rect rect, Field field) {
        COSDictionary d = newDict(e_Widget, rect);
        d.setItem(COSName.PARENT, field.getSDFDict());
        COSBase kids = field.getSDFDict().getDictionaryObject(COSName.KIDS);
        if (!(kids instanceof COSArray)) {
            kids = new COSArray();
            field.getSDFDict().setItem(COSName.KIDS, kids);
        }
        ((COSArray) kids).add(d);
        return new Widget(new Annot(doc, d));
    }

    public Field getField() {
        COSBase parent = dict.getDictionaryObject(COSName.PARENT);
        return new Field(parent instanceof COSDictionary ? (COSDictionary) parent : dict);
    }

    /** Sets the appearance stream for a state: 0 normal, 1 rollover, 2 down. */
    public void setAppearance(Obj appearance, int state) {
        COSBase ap = dict.getDictionaryObject(COSName.AP);
        if (!(ap instanceof COSDictionary)) {
            ap = new COSDictionary();
            dict.setItem(COSName.AP, ap);
        }
        ((COSDictionary) ap).setItem(STATES[state], appearance.getCOSBase());
    }
}
