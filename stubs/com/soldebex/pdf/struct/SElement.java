// Replacement of the outside PDF SDK (com.soldebex) for this build: an element of the structure tree.
package com.soldebex.pdf.struct;

import com.soldebex.pdf.PDFDoc;

import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;

import java.util.List;

public class SElement {
    private final PDFDoc doc;
    private final PDStructureElement element;
    private final List<Object> kids;

    SElement(PDFDoc doc, PDStructureElement element) {
        this.doc = doc;
        this.element = element;
        this.kids = element == null ? null : element.getKids();
    }

    public boolean isValid() {
        return element != null;
    }

    /** The standard structure type, such as "P" or "Figure". */
    public String getType() {
        return element.getStandardStructureType();
    }

    public String getAlt() {
        return element.getAlternateDescription();
    }

    public int getNumKids() {
        return kids.size();
    }

    /** True when the kid is content (marked content or an object), not another element. */
    public boolean isContentItem(int index) {
        return !(kids.get(index) instanceof PDStructureElement);
    }

    public ContentItem getAsContentItem(int index) {
        return new ContentItem(doc, element, kids.get(index));
    }

    public SElement getAsStructElem(int index) {
        return new SElement(doc, (PDStructureElement) kids.get(index));
    }
}
