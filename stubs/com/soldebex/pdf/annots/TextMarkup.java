// Replacement of the outside PDF SDK (com.soldebex) for this build: highlight, underline and
// strikeout annotations, whose area is a list of quad points.
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;

public class TextMarkup extends Markup {

    public TextMarkup(Annot annot) {
        super(annot);
    }

    private COSArray quads() {
        COSBase q = dict.getDictionaryObject(COSName.QUADPOINTS);
        if (!(q instanceof COSArray)) {
            q = new COSArray();
            dict.setItem(COSName.QUADPOINTS, q);
        }
        return (COSArray) q;
    }

    public int getQuadPointCount() {
        return quads().size() / 8;
    }

    /** Quads are stored in the order other readers expect: upper left, upper right, lower left,
     * lower right, that is p4, p3, p1, p2. */
    public QuadPoint getQuadPoint(int index) {
        double[] q = numbers(quads());
        int i = index * 8;
        return new QuadPoint(new Point(q[i + 4], q[i + 5]), new Point(q[i + 6], q[i + 7]),
                new Point(q[i + 2], q[i + 3]), new Point(q[i], q[i + 1]));
    }

    public void setQuadPoint(int index, QuadPoint quad) {
        COSArray q = quads();
        while (q.size() < (index + 1) * 8) q.add(num(0));
        Point[] order = {quad.p4, quad.p3, quad.p1, quad.p2};
        for (int i = 0; i < 8; i++) {
            Point p = order[i / 2];
            q.set(index * 8 + i, num(i % 2 == 0 ? p.x : p.y));
        }
    }
}
