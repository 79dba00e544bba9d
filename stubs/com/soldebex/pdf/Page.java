// Replacement of the outside PDF SDK (com.soldebex) for this build: one page of a PDFDoc, backed
// by an Apache PDFBox page.
package com.soldebex.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;

public class Page {
    private final PDFDoc doc;
    private final PDPage page;
    private int number;

    Page(PDFDoc doc, PDPage page, int number) {
        this.doc = doc;
        this.page = page;
        this.number = number;
    }

    public PDPage getPDPage() {
        return page;
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public boolean isValid() {
        return page != null && getIndex() > 0;
    }

    /** The page number, counted from 1. */
    public int getIndex() {
        if (number == 0 && page != null) number = doc.getPDDocument().getPages().indexOf(page) + 1;
        return number;
    }

    public Rect getCropBox() {
        return new Rect(page.getCropBox());
    }

    private COSArray annots(boolean create) {
        COSBase base = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (!(base instanceof COSArray) && create) {
            base = new COSArray();
            page.getCOSObject().setItem(COSName.ANNOTS, base);
        }
        return base instanceof COSArray ? (COSArray) base : null;
    }

    public int getNumAnnots() {
        COSArray annots = annots(false);
        return annots == null ? 0 : annots.size();
    }

    public Annot getAnnot(int index) {
        COSBase base = annots(false).getObject(index);
        return new Annot(doc, base instanceof COSDictionary ? (COSDictionary) base : null);
    }

    /** Puts the annotation first in the page's list, the one drawn first. */
    public void annotPushFront(Annot annot) {
        annots(true).add(0, annot.getSDFDict());
        annot.getSDFDict().setItem(COSName.P, page.getCOSObject());
    }

    /** Puts the annotation last in the page's list, the one drawn on top. */
    public void annotPushBack(Annot annot) {
        annots(true).add(annot.getSDFDict());
        annot.getSDFDict().setItem(COSName.P, page.getCOSObject());
    }

    public void annotRemove(Annot annot) {
        COSArray annots = annots(false);
        if (annots == null) return;
        for (int i = annots.size() - 1; i >= 0; i--) {
            if (annots.getObject(i) == annot.getSDFDict()) annots.remove(i);
        }
    }
}
