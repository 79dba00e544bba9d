// Replacement of the outside PDF SDK (com.soldebex) for this build: an ink annotation, a list of paths
// of points (/InkList).
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;

public class Ink extends Markup {

    public Ink(Annot annot) {
        super(annot);
    }

    public static Ink create(PDFDoc doc, Rect rect) {
        return new Ink(new Annot(doc, newDict(e_Ink, rect)));
    }

    private COSArray paths() {
        COSBase list = dict.getDictionaryObject(COSName.INKLIST);
        if (!(list instanceof COSArray)) {
            list = new COSArray();
            dict.setItem(COSName.INKLIST, list);
        }
        return (COSArray) list;
    }

    private COSArray path(int index) {
        COSArray paths = paths();
        while (paths.size() <= index) paths.add(new COSArray());
        return (COSArray) paths.getObject(index);
    }

    public int getPathCount() {
        return paths().size();
    }

    public int getPointCount(int pathIndex) {
        return path(pathIndex).size() / 2;
    }

    public Point GetPoint(int pathIndex, int pointIndex) {
        double[] path = numbers(path(pathIndex));
        return new Point(path[pointIndex * 2], path[pointIndex * 2 + 1]);
    }

    public void setPoint(int pathIndex, int pointIndex, Point point) {
        COSArray path = path(pathIndex);
        while (path.size() < (pointIndex + 1) * 2) path.add(num(0));
        path.set(pointIndex * 2, num(point.x));
        path.set(pointIndex * 2 + 1, num(point.y));
    }
}
