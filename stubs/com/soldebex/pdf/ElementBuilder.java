// Replacement of the outside PDF SDK (com.soldebex) for this build: makes content elements.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;

public class ElementBuilder {

    public ElementBuilder() {
    }

    /** The image drawn in the unit square mapped by the matrix. */
    public Element createImage(Image image, Matrix2D matrix) {
        return new Element(image, matrix);
    }
}
