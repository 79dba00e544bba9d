// Replacement of the outside PDF SDK (com.soldebex) for this build: the logical structure tree of a
// tagged PDF, read with Apache PDFBox.
package com.soldebex.pdf.struct;

import com.soldebex.pdf.PDFDoc;

import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;

import java.util.ArrayList;
import java.util.List;

public class STree {
    private final PDFDoc doc;
    private final List<PDStructureElement> kids = new ArrayList<>();
    private final boolean valid;

    public STree(PDFDoc doc, PDStructureTreeRoot root) {
        this.doc = doc;
        this.valid = root != null;
        if (root != null) {
            for (Object kid : root.getKids()) {
                if (kid instanceof PDStructureElement) kids.add((PDStructureElement) kid);
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    public int getNumKids() {
        return kids.size();
    }

    public SElement getKid(int index) {
        return new SElement(doc, kids.get(index));
    }
}
