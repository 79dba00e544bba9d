// Replacement of the outside PDF SDK (com.soldebex) for this build: a drag over text highlights,
// underlines or strikes out the words it covers.
package com.soldebex.pdf.tools;

import android.view.MotionEvent;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.TextExtractor;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.annots.StrikeOut;
import com.soldebex.pdf.annots.TextMarkup;
import com.soldebex.pdf.annots.Underline;

import java.util.List;

public class TextMarkupCreate extends Tool {
    private final ToolManager.ToolMode mode;
    private double[] start;

    public TextMarkupCreate(PDFViewCtrl ctrl, ToolManager.ToolMode mode) {
        super(ctrl);
        this.mode = mode;
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return mode;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        start = pagePoint(e);
        return true;
    }

    @Override
    public boolean onMove(MotionEvent e) {
        if (start == null) return false;
        mPdfViewCtrl.setSelection(mPdfViewCtrl.getCurrentPage(), wordsBetween(start, pagePoint(e)));
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        if (start == null) return false;
        List<TextExtractor.Word> words = wordsBetween(start, pagePoint(e));
        start = null;
        mPdfViewCtrl.clearSelection();
        if (words.isEmpty()) return false;
        PDFDoc doc = mPdfViewCtrl.getDoc();
        Rect bounds = words.get(0).rect;
        for (TextExtractor.Word w : words) {
            bounds = new Rect(Math.min(bounds.getX1(), w.rect.getX1()), Math.min(bounds.getY1(), w.rect.getY1()),
                    Math.max(bounds.getX2(), w.rect.getX2()), Math.max(bounds.getY2(), w.rect.getY2()));
        }
        TextMarkup markup = mode == ToolManager.ToolMode.TEXT_HIGHLIGHT ? Highlight.create(doc, bounds)
                : mode == ToolManager.ToolMode.TEXT_UNDERLINE ? Underline.create(doc, bounds) : StrikeOut.create(doc, bounds);
        for (int i = 0; i < words.size(); i++) {
            Rect r = words.get(i).rect;
            markup.setQuadPoint(i, new QuadPoint(new Point(r.getX1(), r.getY1()), new Point(r.getX2(), r.getY1()),
                    new Point(r.getX2(), r.getY2()), new Point(r.getX1(), r.getY2())));
        }
        markup.setColor(mode == ToolManager.ToolMode.TEXT_HIGHLIGHT ? new ColorPt(1, 1, 0) : new ColorPt(1, 0, 0), 3);
        markup.setBorderStyle(new Annot.BorderStyle(1));
        toolManager().addAnnot(mPdfViewCtrl.getCurrentPage(), markup);
        finish();
        return true;
    }
}
