// Replacement of the outside PDF SDK (com.soldebex) for this build: removes the ink annotations a
// finger passes over.
package com.soldebex.pdf.tools;

import android.view.MotionEvent;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.annots.Ink;

public class Eraser extends Tool {
    /** Ink within this distance (in page units) of the finger is erased. */
    private static final double RADIUS = 10;
    private boolean erased;

    public Eraser(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return ToolManager.ToolMode.INK_ERASER;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return erase(pagePoint(e));
    }

    @Override
    public boolean onMove(MotionEvent e) {
        return erase(pagePoint(e));
    }

    @Override
    public boolean onUp(MotionEvent e) {
        erase(pagePoint(e));
        if (erased) finish();
        return erased;
    }

    private boolean erase(double[] p) {
        int page = mPdfViewCtrl.getCurrentPage();
        boolean any = false;
        for (Annot annot : mPdfViewCtrl.getAnnotationsOnPage(page)) {
            if (annot.isValid() && annot.getType() == Annot.e_Ink && touches(new Ink(annot), p)) {
                toolManager().removeAnnot(page, annot);
                any = true;
            }
        }
        erased |= any;
        return any;
    }

    private static boolean touches(Ink ink, double[] p) {
        for (int path = 0; path < ink.getPathCount(); path++) {
            for (int i = 0; i < ink.getPointCount(path); i++) {
                Point q = ink.GetPoint(path, i);
                if (Math.hypot(q.x - p[0], q.y - p[1]) <= RADIUS) return true;
            }
        }
        return false;
    }
}
