// Replacement of the outside PDF SDK (com.soldebex) for this build: undo and redo of the
// annotation changes made through the ToolManager.
package com.soldebex.pdf.tools;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;

import org.apache.pdfbox.cos.COSDictionary;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UndoRedoManager {

    private static class Change {
        final int page;
        final Annot annot;
        final COSDictionary before, after;

        Change(int page, Annot annot, COSDictionary before, COSDictionary after) {
            this.page = page;
            this.annot = annot;
            this.before = before;
            this.after = after;
        }
    }

    private final ToolManager toolManager;
    private final List<Change> changes = new ArrayList<>();
    /** Changes before this index are done; those from it on were undone. */
    private int done;

    UndoRedoManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    synchronized void record(int page, Annot annot, COSDictionary before, COSDictionary after) {
        while (changes.size() > done) changes.remove(changes.size() - 1);
        changes.add(new Change(page, annot, before, after));
        done = changes.size();
    }

    public synchronized boolean canUndo() {
        return done > 0;
    }

    public synchronized boolean canRedo() {
        return done < changes.size();
    }

    /** Undoes the last change; returns {"page":n} for jumpToUndoRedo, or "" when there is none. */
    public synchronized String undo() {
        if (!canUndo()) return "";
        Change c = changes.get(--done);
        return run(c, c.before, c.after == null);
    }

    public synchronized String redo() {
        if (!canRedo()) return "";
        Change c = changes.get(done++);
        return run(c, c.after, c.before == null);
    }

    private String run(Change c, COSDictionary state, boolean wasOff) {
        PDFViewCtrl ctrl = toolManager.getPDFViewCtrl();
        ctrl.docLock(true);
        try {
            toolManager.apply(ctrl.getDoc().getPage(c.page), c.annot, state == null ? null : ToolManager.snapshot(state), wasOff);
        } finally {
            ctrl.docUnlock();
        }
        return "{\"page\":" + c.page + "}";
    }

    /** Shows the page an undo or redo changed. */
    public static void jumpToUndoRedo(PDFViewCtrl ctrl, String info, boolean isUndo) {
        if (info == null || info.isEmpty()) return;
        try {
            ctrl.setCurrentPage(new JSONObject(info).getInt("page"));
        } catch (JSONException e) {
            // not a page change
        }
    }
}
