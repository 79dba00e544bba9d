// Replacement of the outside PDF SDK (com.soldebex) for this build: an entry of the document outline,
// read with Apache PDFBox.
package com.soldebex.pdf;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.IOException;

public class Bookmark {
    private final PDFDoc doc;
    private final PDOutlineItem item;

    Bookmark(PDFDoc doc, PDOutlineItem item) {
        this.doc = doc;
        this.item = item;
    }

    public boolean isValid() {
        return item != null;
    }

    public String getTitle() {
        return item.getTitle();
    }

    public Bookmark getFirstChild() {
        return new Bookmark(doc, item.getFirstChild());
    }

    public Bookmark getNext() {
        return new Bookmark(doc, item.getNextSibling());
    }

    /** The page the entry leads to, counted from 1, or 0 when it leads to no page. */
    public int getPageNumber() {
        try {
            PDPage page = item.findDestinationPage(doc.getPDDocument());
            return page == null ? 0 : doc.getPDDocument().getPages().indexOf(page) + 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
