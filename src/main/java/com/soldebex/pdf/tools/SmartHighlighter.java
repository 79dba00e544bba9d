/*
 * Freehand highlighter tool that, on each touch down, asks SmartToolHelper whether the touch lands
 * on selected text and picks the next tool mode from that: the text highlighter mode when it does,
 * this same mode otherwise. It is one half of a pair with SmartHighlighterText, and styles set
 * here are copied to that tool too.
 */
package com.soldebex.pdf.tools;

import android.view.MotionEvent;

import androidx.annotation.Keep;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.model.AnnotStyle;
import com.soldebex.pdf.utils.SmartToolHelper;

import java.util.ArrayList;

@Keep
public class SmartHighlighter extends FreeHighlighterCreate {

    private final SmartToolHelper mSmartToolHelper;

    public SmartHighlighter(PDFViewCtrl ctrl) {
        super(ctrl);
        mSmartToolHelper = new SmartToolHelper(ctrl);
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return ToolManager.ToolMode.SMART_HIGHLIGHTER;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mPdfViewCtrl.setStylusScaleEnabled(false);
        if (mSmartToolHelper.isTextSelected(e)) {
            setNextToolModeImpl(ToolManager.ToolMode.SMART_HIGHLIGHTER_TEXT);
            return super.onDown(e);
        } else {
            setNextToolModeImpl(getToolMode());
            return super.onDown(e);
        }
    }

    @Override
    protected void setNextToolModeHelper() {
        // Once done, stays in this mode only when forced to; otherwise falls back to pan.
        setNextToolModeImpl((mForceSameNextToolMode)? getToolMode() : ToolManager.ToolMode.PAN);
    }

    @Override
    public void setupAnnotStyles(ArrayList<AnnotStyle> annotStyles) {
        if (!annotStyles.isEmpty()) {
            AnnotStyle firstAnnotStyle = annotStyles.get(0);
            setupAnnotProperty(firstAnnotStyle);
            new SmartHighlighterText(mPdfViewCtrl).setupAnnotProperty(firstAnnotStyle);
        }
    }
}
