/*
 * Reacts to annotation add, remove and modify events from the tool manager by setting the
 * document-modified flag on the shared PdfToolManager and logging. Pre-remove, pre-modify and
 * per-page removal events are ignored. A failed add logs the error and records it with
 * AppLogger.setKey, and does not change the flag.
 */
package com.pelvilio.pdfview.pdf.listener;

import android.os.Bundle;

import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.pdf.tools.PdfToolManager;
import com.soldebex.pdf.tools.ToolManager;

import java.util.Map;

public class AnnotationChangeListener implements ToolManager.AnnotationModificationListener {

    PdfToolManager toolHandler;

    /**
     * toolHandler must be non-null, because the add, remove and modify callbacks all call it.
     */
    public AnnotationChangeListener(PdfToolManager toolHandler) {
        this.toolHandler = toolHandler;
    }

    @Override
    public void annotationsCouldNotBeAdded(String errorMessage) {
        DebugLog.debug("[ANNOT] annot error to add because: " + errorMessage);
        AppLogger.setKey("Annot error to add because: ", errorMessage);

    }
    @Override
    public void onAnnotationsAdded(Map map) {
        // The flag is only set to true here; nothing in this listener clears it.
        toolHandler.setDocModified(true);
        DebugLog.info("[ANNOT] set annotsChanged because add a new annot");

    }
    @Override
    public void onAnnotationsPreRemove(Map map) {
    }
    @Override
    public void onAnnotationsRemoved(Map map) {
        toolHandler.setDocModified(true);
        DebugLog.info("[ANNOT] set annotsChanged because removed a annot");
    }
    @Override
    public void onAnnotationsPreModify(Map map) {
    }
    @Override
    public void onAnnotationsModified(Map map, Bundle bundle) {
        toolHandler.setDocModified(true);
        DebugLog.info("[ANNOT] set annotsChanged because modified a annot");

    }

    @Override
    public void onAnnotationsRemovedOnPage(int i) {
    }

}
