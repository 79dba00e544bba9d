// Replacement of the outside PDF SDK (com.soldebex) for this build: one piece of page content: an image
// placed by a matrix (written by ElementWriter) or a run of marked text (read by ElementReader).
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;

public class Element {
    public static final int e_text = 1, e_image = 2;

    private final int type;
    final Image image;
    final Matrix2D matrix;
    private final int mcid;
    private final String text;

    Element(Image image, Matrix2D matrix) {
        this(e_image, image, matrix, -1, null);
    }

    Element(int mcid, String text) {
        this(e_text, null, null, mcid, text);
    }

    private Element(int type, Image image, Matrix2D matrix, int mcid, String text) {
        this.type = type;
        this.image = image;
        this.matrix = matrix;
        this.mcid = mcid;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    /** The marked-content id of the text, or -1. */
    public int getStructMCID() {
        return mcid;
    }

    public String getTextString() {
        return text;
    }
}
