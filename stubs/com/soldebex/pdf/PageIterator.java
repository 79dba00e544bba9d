// Replacement of the outside PDF SDK (com.soldebex) for this build: walks the pages of a PDFDoc.
package com.soldebex.pdf;

public class PageIterator {
    private final PDFDoc doc;
    private int next;

    PageIterator(PDFDoc doc, int first) {
        this.doc = doc;
        this.next = first;
    }

    public boolean hasNext() {
        return next <= doc.getPageCount();
    }

    public Page next() {
        return doc.getPage(next++);
    }
}
