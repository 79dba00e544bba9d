// Replacement of the outside PDF SDK (com.soldebex) for this build: a rectangle in PDF units.
package com.soldebex.pdf;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Rect {
    private double x1, y1, x2, y2;

    public Rect(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    Rect(PDRectangle r) {
        this(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    public double getX1() { return x1; }

    public double getY1() { return y1; }

    public double getX2() { return x2; }

    public double getY2() { return y2; }

    /** Orders the corners so that (x1,y1) is the lower left one. */
    public void normalize() {
        double minX = Math.min(x1, x2), minY = Math.min(y1, y2);
        x2 = Math.max(x1, x2);
        y2 = Math.max(y1, y2);
        x1 = minX;
        y1 = minY;
    }

    public boolean contains(double x, double y) {
        return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
    }

    PDRectangle toPDRectangle() {
        return new PDRectangle((float) Math.min(x1, x2), (float) Math.min(y1, y2),
                (float) Math.abs(x2 - x1), (float) Math.abs(y2 - y1));
    }
}
