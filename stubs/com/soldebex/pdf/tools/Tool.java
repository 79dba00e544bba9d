// Replacement of the outside PDF SDK (com.soldebex) for this build: the base of the tools the
// ToolManager hands touches to.
package com.soldebex.pdf.tools;

import android.view.MotionEvent;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.TextExtractor;

import java.util.ArrayList;
import java.util.List;

public abstract class Tool implements ToolManager.Tool {
    /** How far (in page units) a touch may be from a word and still reach it. */
    private static final double WORD_REACH = 20;

    protected PDFViewCtrl mPdfViewCtrl;
    /** When set, a tool that finished its work stays the current tool instead of going to Pan. */
    protected boolean mForceSameNextToolMode;
    private ToolManager.ToolModeBase mNextToolMode;

    public Tool(PDFViewCtrl ctrl) {
        mPdfViewCtrl = ctrl;
    }

    @Override
    public abstract ToolManager.ToolModeBase getToolMode();

    @Override
    public ToolManager.ToolModeBase getNextToolMode() {
        return mNextToolMode == null ? getToolMode() : mNextToolMode;
    }

    public void onCreate() {
    }

    /** Called when another tool takes over. */
    public void onClose() {
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onMove(MotionEvent e) {
        return false;
    }

    public boolean onUp(MotionEvent e) {
        return false;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    protected ToolManager toolManager() {
        return mPdfViewCtrl.getToolManager();
    }

    /** The work is done: the next tool is Pan, or this one again when forced. */
    protected void finish() {
        mNextToolMode = mForceSameNextToolMode ? getToolMode() : ToolManager.ToolMode.PAN;
    }

    /** The touched point in the current page's units. */
    protected double[] pagePoint(MotionEvent e) {
        return mPdfViewCtrl.convScreenPtToPagePt(e.getX(), e.getY(), mPdfViewCtrl.getCurrentPage());
    }

    /** The words of the current page from the one nearest "from" to the one nearest "to". */
    protected List<TextExtractor.Word> wordsBetween(double[] from, double[] to) {
        List<TextExtractor.Word> words = mPdfViewCtrl.getWords(mPdfViewCtrl.getCurrentPage());
        int a = nearest(words, from), b = nearest(words, to);
        List<TextExtractor.Word> list = new ArrayList<>();
        if (a < 0 || b < 0) return list;
        for (int i = Math.min(a, b); i <= Math.max(a, b); i++) list.add(words.get(i));
        return list;
    }

    private static int nearest(List<TextExtractor.Word> words, double[] p) {
        int best = -1;
        double bestDistance = WORD_REACH;
        for (int i = 0; i < words.size(); i++) {
            TextExtractor.Word w = words.get(i);
            double dx = Math.max(0, Math.max(w.rect.getX1() - p[0], p[0] - w.rect.getX2()));
            double dy = Math.max(0, Math.max(w.rect.getY1() - p[1], p[1] - w.rect.getY2()));
            if (Math.hypot(dx, dy) <= bestDistance) {
                bestDistance = Math.hypot(dx, dy);
                best = i;
            }
        }
        return best;
    }
}
