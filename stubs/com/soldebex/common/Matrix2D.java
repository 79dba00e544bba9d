// Replacement of the outside PDF SDK (com.soldebex) for this build: a PDF transformation matrix.
package com.soldebex.common;

/** The six numbers of a PDF matrix [a b c d h v]. */
public class Matrix2D {
    public final double a, b, c, d, h, v;

    public Matrix2D(double a, double b, double c, double d, double h, double v) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.h = h;
        this.v = v;
    }
}
