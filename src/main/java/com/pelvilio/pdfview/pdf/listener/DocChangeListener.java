/*
 * Listens to document-level changes from the tool manager. Only a bookmark change has an effect:
 * it sets the annotation-modified flag on the shared PdfToolManager. Removing all annotations is
 * only logged, and the page events are ignored.
 */
package com.pelvilio.pdfview.pdf.listener;

import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.pdf.tools.PdfToolManager;
import com.soldebex.pdf.tools.ToolManager;

import java.util.List;

public class DocChangeListener implements ToolManager.PdfDocModificationListener {

    PdfToolManager toolHandler;

    public DocChangeListener(PdfToolManager toolHandler) {
        this.toolHandler = toolHandler;
    }

    @Override
    public void onPageLabelsChanged() {
    }

    @Override
    public void onPagesAdded(List list) {
    }

    @Override
    public void onPagesDeleted(List list) {
    }

    @Override
    public void onPagesMoved(List list, int to, int currentPage) {
    }

    @Override
    public void onPageMoved(int from, int to) {
    }

    @Override
    public void onPagesRotated(List list) {

    }

    @Override
    public void onPagesCropped() {
    }

    @Override
    public void onBookmarkModified(List list) {
        DebugLog.debug("[ANNOT] bookmark changed listener");
        // This calls setAnnotationModified, while AnnotationChangeListener calls setDocModified
        // for annotation edits.
        toolHandler.setAnnotationModified(true);

    }

    @Override
    public void onAllAnnotationsRemoved() {
        // Only logged; no modified flag is set for a bulk removal.
        DebugLog.debug("[ANNOT] all annotations removed");
    }

    @Override
    public void onAnnotationAction() {
    }
}
