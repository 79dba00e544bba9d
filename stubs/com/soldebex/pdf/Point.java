// Replacement of the outside PDF SDK (com.soldebex) for this build: a point in PDF units.
package com.soldebex.pdf;

public class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
