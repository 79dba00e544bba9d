/*
 * Text markup tool that turns selected text into Highlight annotations and, on each touch down,
 * hands control back to the freehand smart highlighter when the touch is not on selected text. It
 * mirrors SmartHighlighter: each tool sets the other as next mode and passes its first style to
 * the other, so the pair behaves as one tool.
 */
package com.soldebex.pdf.tools;

import android.view.MotionEvent;

import androidx.annotation.Keep;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.model.AnnotStyle;
import com.soldebex.pdf.utils.SmartToolHelper;

import java.util.ArrayList;

@Keep
public class SmartHighlighterText extends TextMarkupCreate {

    private final SmartToolHelper mSmartToolHelper;

    public SmartHighlighterText(PDFViewCtrl ctrl) {
        super(ctrl);
        mSmartToolHelper = new SmartToolHelper(ctrl);
        // set default:
        mPdfViewCtrl.setStylusScaleEnabled(false);
    }

    @Override
    protected Annot createMarkup(PDFDoc doc, Rect pageCropOnClientRect)
            throws Exception {
        return Highlight.create(doc, pageCropOnClientRect);
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return ToolManager.ToolMode.SMART_HIGHLIGHTER_TEXT;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mPdfViewCtrl.setStylusScaleEnabled(false);
        ToolManager toolManager = (ToolManager) mPdfViewCtrl.getToolManager();
        // A touch that comes just after the quick menu closed is consumed here, without starting
        // markup or changing the next tool mode.
        if (toolManager.isQuickMenuJustClosed()) {
            return true;
        } else if (!mSmartToolHelper.isTextSelected(e)) {
            setNextToolModeImpl(ToolManager.ToolMode.SMART_HIGHLIGHTER);
            return super.onDown(e);
        } else {
            setNextToolModeImpl(getToolMode());
            return super.onDown(e);
        }
    }

    @Override
    protected void setNextToolModeHelper() {
        setNextToolModeImpl((mForceSameNextToolMode)? getToolMode() : ToolManager.ToolMode.PAN);
    }

    @Override
    public void setupAnnotStyles(ArrayList<AnnotStyle> annotStyles) {
        if (!annotStyles.isEmpty()) {
            AnnotStyle firstAnnotStyle = annotStyles.get(0);
            setupAnnotProperty(firstAnnotStyle);
            // Only the first style is used; an empty list leaves both tools unchanged.
            new SmartHighlighter(mPdfViewCtrl).setupAnnotProperty(firstAnnotStyle);
        }
    }

    @Override
    public int getCreateAnnotType() {
        // Reports the same type that createMarkup builds.
        return Annot.e_Highlight;
    }
}
