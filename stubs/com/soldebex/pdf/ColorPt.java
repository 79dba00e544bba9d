// Replacement of the outside PDF SDK (com.soldebex) for this build: a colour, components 0..1.
package com.soldebex.pdf;

public class ColorPt {
    private final double[] c;

    public ColorPt(double x, double y, double z) {
        c = new double[]{x, y, z};
    }

    public double get(int index) {
        return c[index];
    }
}
