// Replacement of the outside PDF SDK (com.soldebex) for this build: selects words by long press
// (the word alone, without the punctuation beside it) and drag, then offers a quick menu for the selection.
package com.soldebex.pdf.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.TextExtractor;

import java.util.ArrayList;
import java.util.List;

public class TextSelect extends Tool {
    private double[] anchor;

    public TextSelect(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return ToolManager.ToolMode.TEXT_SELECT;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        anchor = pagePoint(e);
        List<TextExtractor.Word> word = wordsBetween(anchor, anchor);
        List<Rect> rects = new ArrayList<>();
        for (TextExtractor.Word w : word) rects.add(w.rect);
        // the pressed word without the punctuation before or after it: "membrane." selects "membrane"
        String text = word.isEmpty() ? "" : word.get(0).text.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
        mPdfViewCtrl.setSelection(mPdfViewCtrl.getCurrentPage(), text, rects);
    }

    @Override
    public boolean onMove(MotionEvent e) {
        if (anchor == null) return false;
        mPdfViewCtrl.setSelection(mPdfViewCtrl.getCurrentPage(), wordsBetween(anchor, pagePoint(e)));
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        if (anchor == null) {
            close();
        } else if (mPdfViewCtrl.hasSelection()) {
            anchor = null;
            createQuickMenu().show(this);
        } else {
            finish();
        }
        return true;
    }

    /** A menu with Copy. */
    public QuickMenu createQuickMenu() {
        QuickMenu menu = new QuickMenu(mPdfViewCtrl);
        menu.getMenu().add(0, android.R.id.copy, 0, android.R.string.copy);
        menu.initMenuEntries();
        return menu;
    }

    /** Copy puts the selected text on the clipboard; any item then ends the selection. */
    public boolean onQuickMenuClicked(QuickMenuItem item) {
        if (item.getItemId() == android.R.id.copy && mPdfViewCtrl.hasSelection()) {
            ClipboardManager clipboard = (ClipboardManager) mPdfViewCtrl.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", mPdfViewCtrl.getSelection(mPdfViewCtrl.getSelectionBeginPage()).getAsUnicode()));
        }
        close();
        return true;
    }

    /** Clears the selection and goes back to Pan. */
    void close() {
        mPdfViewCtrl.clearSelection();
        mPdfViewCtrl.update(true);
        finish();
        toolManager().applyNextTool();
    }

    @Override
    public void onClose() {
        mPdfViewCtrl.clearSelection();
    }
}
