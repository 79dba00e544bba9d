/*
 * Holds one point of an ink path along with its path index and its position within that path.
 */
package com.pelvilio.pdfview.pdf.annots;

import com.soldebex.pdf.Point;

public class PathPoint {
    public Point point;
    public int pathIndex;
    public int pointIndex;

    public PathPoint(int pathIndex, int pointIndex, Point point) {
        this.point = point;
        this.pathIndex = pathIndex;
        this.pointIndex = pointIndex;
    }
}
