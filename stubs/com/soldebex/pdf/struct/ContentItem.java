// Replacement of the outside PDF SDK (com.soldebex) for this build: a content kid of a structure element:
// type 0 a marked-content reference, 1 a marked-content id, 2 an object reference.
package com.soldebex.pdf.struct;

import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDObjectReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;

public class ContentItem {
    private final PDFDoc doc;
    private final PDStructureElement parent;
    private final Object kid;

    ContentItem(PDFDoc doc, PDStructureElement parent, Object kid) {
        this.doc = doc;
        this.parent = parent;
        this.kid = kid;
    }

    public int getType() {
        return kid instanceof Integer ? 1 : kid instanceof PDObjectReference ? 2 : 0;
    }

    public int getMCID() {
        if (kid instanceof Integer) return (Integer) kid;
        return kid instanceof PDMarkedContentReference ? ((PDMarkedContentReference) kid).getMCID() : -1;
    }

    /** The page of the content: the reference's own page, else the element's. */
    public Page getPage() {
        PDPage page = kid instanceof PDMarkedContentReference ? ((PDMarkedContentReference) kid).getPage() : null;
        if (page == null) page = parent.getPage();
        int index = page == null ? -1 : doc.getPDDocument().getPages().indexOf(page);
        return doc.getPage(index + 1);
    }
}
