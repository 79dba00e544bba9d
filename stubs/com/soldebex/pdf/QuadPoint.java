// Replacement of the outside PDF SDK (com.soldebex) for this build: the four corners of a text
// markup area, p1 lower left, p2 lower right, p3 upper right, p4 upper left.
package com.soldebex.pdf;

public class QuadPoint {
    public Point p1 = new Point(), p2 = new Point(), p3 = new Point(), p4 = new Point();

    public QuadPoint() {
    }

    public QuadPoint(Point p1, Point p2, Point p3, Point p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    /** The axis-aligned box around the four corners. */
    public Rect getBounds() {
        double[] xs = {p1.x, p2.x, p3.x, p4.x}, ys = {p1.y, p2.y, p3.y, p4.y};
        double minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
        for (int i = 1; i < 4; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        return new Rect(minX, minY, maxX, maxY);
    }
}
