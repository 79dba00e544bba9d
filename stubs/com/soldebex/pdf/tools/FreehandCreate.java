// Replacement of the outside PDF SDK (com.soldebex) for this build: draws ink. Each stroke is saved
// when the finger lifts; in multi-stroke mode the strokes on a page go into one ink annotation.
package com.soldebex.pdf.tools;

import android.view.MotionEvent;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Ink;

import org.apache.pdfbox.cos.COSDictionary;

import java.util.ArrayList;
import java.util.List;

public class FreehandCreate extends Tool {
    private static final double WIDTH = 2;
    private static final ColorPt COLOR = new ColorPt(1, 0, 0);

    private boolean multiStroke;
    private boolean fromEditToolbar;
    private List<double[]> stroke;
    private Ink ink;
    private int inkPage;

    public FreehandCreate(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return ToolManager.ToolMode.INK_CREATE;
    }

    public void setMultiStrokeMode(boolean multiStroke) {
        this.multiStroke = multiStroke;
    }

    /** A tool started from the editing menu stays on after each stroke. */
    public void setFromEditToolbar(boolean fromEditToolbar) {
        this.fromEditToolbar = fromEditToolbar;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        stroke = new ArrayList<>();
        stroke.add(pagePoint(e));
        return true;
    }

    @Override
    public boolean onMove(MotionEvent e) {
        if (stroke != null) stroke.add(pagePoint(e));
        return stroke != null;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        if (stroke == null) return false;
        stroke.add(pagePoint(e));
        int page = mPdfViewCtrl.getCurrentPage();
        if (multiStroke && ink != null && inkPage == page && mPdfViewCtrl.getAnnotationsOnPage(page).contains(ink)) {
            COSDictionary before = ToolManager.snapshot(ink.getSDFDict());
            addPath(ink);
            toolManager().modifyAnnot(page, ink, before);
        } else {
            ink = Ink.create(mPdfViewCtrl.getDoc(), new Rect(0, 0, 0, 0));
            ink.setColor(COLOR, 3);
            ink.setBorderStyle(new Annot.BorderStyle(WIDTH));
            addPath(ink);
            inkPage = page;
            toolManager().addAnnot(page, ink);
        }
        stroke = null;
        if (!multiStroke && !fromEditToolbar) finish();
        return true;
    }

    /** Adds the stroke as a new path and grows the rect around all paths. */
    private void addPath(Ink target) {
        int path = target.getPathCount();
        for (int i = 0; i < stroke.size(); i++) target.setPoint(path, i, new Point(stroke.get(i)[0], stroke.get(i)[1]));
        double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
        for (int p = 0; p < target.getPathCount(); p++) {
            for (int i = 0; i < target.getPointCount(p); i++) {
                Point q = target.GetPoint(p, i);
                x1 = Math.min(x1, q.x);
                y1 = Math.min(y1, q.y);
                x2 = Math.max(x2, q.x);
                y2 = Math.max(y2, q.y);
            }
        }
        target.setRect(new Rect(x1 - WIDTH, y1 - WIDTH, x2 + WIDTH, y2 + WIDTH));
    }
}
