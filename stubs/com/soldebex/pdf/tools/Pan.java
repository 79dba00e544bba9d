// Replacement of the outside PDF SDK (com.soldebex) for this build: the default tool. A tap
// follows a link, a sideways swipe turns the page and a long press starts text selection.
package com.soldebex.pdf.tools;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;

import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

public class Pan extends Tool {
    private boolean pageNumberIndicatorVisible;

    public Pan(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return ToolManager.ToolMode.PAN;
    }

    public void setPageNumberIndicatorVisible(boolean visible) {
        pageNumberIndicatorVisible = visible;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Annot annot = mPdfViewCtrl.getAnnotationAt((int) e.getX(), (int) e.getY());
        if (!annot.isValid() || annot.getType() != Annot.e_Link) return false;
        try {
            PDAnnotationLink link = (PDAnnotationLink) PDAnnotation.createAnnotation(annot.getSDFDict());
            PDAction action = link.getAction();
            if (action instanceof PDActionURI) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((PDActionURI) action).getURI()));
                mPdfViewCtrl.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
            PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
            if (dest instanceof PDNamedDestination) {
                dest = annot.getDoc().getPDDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
            }
            if (dest instanceof PDPageDestination) {
                return mPdfViewCtrl.setCurrentPage(((PDPageDestination) dest).retrievePageNumber() + 1);
            }
        } catch (IOException | RuntimeException ex) {
            // a link that cannot be read is not followed
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
        return mPdfViewCtrl.changePage(mPdfViewCtrl.getCurrentPage() + (velocityX < 0 ? 1 : -1), true);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Tool select = toolManager().createTool(ToolManager.ToolMode.TEXT_SELECT, this);
        toolManager().setTool(select);
        select.onLongPress(e);
    }
}
