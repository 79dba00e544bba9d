// Replacement of the outside PDF SDK (com.soldebex) for this build: keeps the current tool, hands
// it the touches of the PDFViewCtrl, makes the changes tools ask for (under the document lock,
// recorded for undo) and tells the listeners about them.
package com.soldebex.pdf.tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToolManager {

    public interface ToolModeBase {
        int getValue();
    }

    /** Tool modes; their values serve as menu item ids in the app, so they are small positive ints. */
    public enum ToolMode implements ToolModeBase {
        PAN(1), INK_CREATE(2), INK_ERASER(3), TEXT_ANNOT_CREATE(4), TEXT_CREATE(5), TEXT_HIGHLIGHT(6),
        TEXT_UNDERLINE(7), TEXT_STRIKEOUT(8), TEXT_SELECT(9);

        private final int value;

        ToolMode(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    public interface Tool {
        ToolModeBase getToolMode();

        ToolModeBase getNextToolMode();
    }

    public interface AnnotationModificationListener {
        void annotationsCouldNotBeAdded(String errorMessage);

        void onAnnotationsAdded(Map<Annot, Integer> annots);

        void onAnnotationsPreRemove(Map<Annot, Integer> annots);

        void onAnnotationsRemoved(Map<Annot, Integer> annots);

        void onAnnotationsPreModify(Map<Annot, Integer> annots);

        void onAnnotationsModified(Map<Annot, Integer> annots, Bundle extra);

        void onAnnotationsRemovedOnPage(int pageNum);
    }

    public interface PdfDocModificationListener {
        void onPageLabelsChanged();

        void onPagesAdded(List<Integer> pageList);

        void onPagesDeleted(List<Integer> pageList);

        void onPagesMoved(List<Integer> pageList, int to, int currentPage);

        void onPageMoved(int from, int to);

        void onPagesRotated(List<Integer> pageList);

        void onPagesCropped();

        void onBookmarkModified(List<?> bookmarks);

        void onAllAnnotationsRemoved();

        void onAnnotationAction();
    }

    private final PDFViewCtrl ctrl;
    private volatile com.soldebex.pdf.tools.Tool tool;
    private final UndoRedoManager undoRedo = new UndoRedoManager(this);
    private final List<AnnotationModificationListener> annotListeners = new CopyOnWriteArrayList<>();
    private final List<PdfDocModificationListener> docListeners = new CopyOnWriteArrayList<>();
    private boolean pageNumberIndicatorVisible = true;
    private GestureDetector gestures;

    public ToolManager(PDFViewCtrl ctrl) {
        this.ctrl = ctrl;
    }

    public PDFViewCtrl getPDFViewCtrl() {
        return ctrl;
    }

    /** The activity the view lives in, or null. */
    public Activity getCurrentActivity() {
        Context c = ctrl.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    public void addAnnotationModificationListener(AnnotationModificationListener listener) {
        annotListeners.add(listener);
    }

    public void addPdfDocModificationListener(PdfDocModificationListener listener) {
        docListeners.add(listener);
    }

    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
        pageNumberIndicatorVisible = visible;
    }

    public UndoRedoManager getUndoRedoManger() {
        return undoRedo;
    }

    // ── Tools ──

    public com.soldebex.pdf.tools.Tool createDefaultTool() {
        return new Pan(ctrl);
    }

    public com.soldebex.pdf.tools.Tool createTool(ToolModeBase mode, Tool current) {
        if (mode == ToolMode.INK_CREATE) return new FreehandCreate(ctrl);
        if (mode == ToolMode.INK_ERASER) return new Eraser(ctrl);
        if (mode == ToolMode.TEXT_SELECT) return new TextSelect(ctrl);
        if (mode == ToolMode.TEXT_ANNOT_CREATE || mode == ToolMode.TEXT_CREATE) return new TextInputCreate(ctrl, (ToolMode) mode);
        if (mode == ToolMode.TEXT_HIGHLIGHT || mode == ToolMode.TEXT_UNDERLINE || mode == ToolMode.TEXT_STRIKEOUT) {
            return new TextMarkupCreate(ctrl, (ToolMode) mode);
        }
        return createDefaultTool();
    }

    public void setTool(com.soldebex.pdf.tools.Tool newTool) {
        com.soldebex.pdf.tools.Tool old = tool;
        tool = newTool;
        if (old != null && old != newTool) old.onClose();
    }

    public com.soldebex.pdf.tools.Tool getTool() {
        if (tool == null) tool = createDefaultTool();
        return tool;
    }

    /** Moves to the tool the current one asks for next, if it is another mode. */
    public void applyNextTool() {
        com.soldebex.pdf.tools.Tool t = getTool();
        if (t.getNextToolMode() != t.getToolMode()) setTool(createTool(t.getNextToolMode(), t));
    }

    /** Clears the text selection. */
    public void deselectAll() {
        ctrl.clearSelection();
    }

    /** Called by the PDFViewCtrl with each of its touch events. */
    public boolean onTouchEvent(MotionEvent e) {
        if (ctrl.getDoc() == null) return false;
        if (gestures == null) gestures = new GestureDetector(ctrl.getContext(), new Gestures());
        gestures.onTouchEvent(e);
        com.soldebex.pdf.tools.Tool t = getTool();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                t.onDown(e);
                break;
            case MotionEvent.ACTION_MOVE:
                t.onMove(e);
                break;
            case MotionEvent.ACTION_UP:
                t.onUp(e);
                applyNextTool();
                break;
            default:
                break;
        }
        return true;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return getTool().onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            getTool().onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return getTool().onFling(e1, e2, velocityX, velocityY);
        }
    }

    // ── Changes to annotations: made under the document lock, undoable, reported ──

    public void addAnnot(int pageNumber, Annot annot) {
        change(pageNumber, annot, null, annot);
    }

    public void removeAnnot(int pageNumber, Annot annot) {
        change(pageNumber, annot, snapshot(annot.getSDFDict()), null);
    }

    /** Reports a change made to the annotation, whose state before it is given. */
    public void modifyAnnot(int pageNumber, Annot annot, COSDictionary before) {
        change(pageNumber, annot, before, annot);
    }

    private void change(int pageNumber, Annot annot, COSDictionary before, Annot after) {
        COSDictionary afterState;
        ctrl.docLock(true);
        try {
            if (after != null) annot.refreshAppearance();
            afterState = after == null ? null : snapshot(annot.getSDFDict());
            apply(ctrl.getDoc().getPage(pageNumber), annot, afterState, before == null);
        } finally {
            ctrl.docUnlock();
        }
        undoRedo.record(pageNumber, annot, before, afterState);
    }

    /**
     * Brings the annotation to a state (null: off the page) and tells the listeners. A markup's
     * popup goes with it.
     */
    void apply(Page page, Annot annot, COSDictionary state, boolean wasOff) {
        Map<Annot, Integer> map = Collections.singletonMap(annot, page.getIndex());
        COSBase popup = annot.getSDFDict().getDictionaryObject(COSName.POPUP);
        if (state == null) {
            page.annotRemove(annot);
            if (popup instanceof COSDictionary) page.annotRemove(new Annot(annot.getDoc(), (COSDictionary) popup));
        } else {
            if (state != annot.getSDFDict()) copyInto(state, annot.getSDFDict());
            if (wasOff) {
                page.annotPushBack(annot);
                popup = annot.getSDFDict().getDictionaryObject(COSName.POPUP);
                if (popup instanceof COSDictionary) page.annotPushBack(new Annot(annot.getDoc(), (COSDictionary) popup));
            }
        }
        ctrl.update(true);
        for (AnnotationModificationListener l : annotListeners) {
            if (state == null) l.onAnnotationsRemoved(map);
            else if (wasOff) l.onAnnotationsAdded(map);
            else l.onAnnotationsModified(map, null);
        }
    }

    /** A copy of the annotation's entries; arrays are copied so later edits leave it unchanged. */
    public static COSDictionary snapshot(COSDictionary dict) {
        COSDictionary copy = new COSDictionary();
        copyInto(dict, copy);
        return copy;
    }

    private static void copyInto(COSDictionary from, COSDictionary to) {
        if (from != to) to.clear();
        for (Map.Entry<COSName, COSBase> e : from.entrySet()) {
            COSBase v = e.getValue();
            if (v instanceof COSArray) {
                COSArray a = new COSArray();
                a.addAll((COSArray) v);
                v = a;
            }
            to.setItem(e.getKey(), v);
        }
    }

    /** Tells the listeners that the user bookmarks changed. */
    public void raiseBookmarkModified(List<?> bookmarks) {
        for (PdfDocModificationListener l : docListeners) l.onBookmarkModified(bookmarks);
    }
}
