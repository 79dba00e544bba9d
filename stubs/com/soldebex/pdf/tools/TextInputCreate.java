// Replacement of the outside PDF SDK (com.soldebex) for this build: a tap asks for a text and puts
// a sticky note (TEXT_ANNOT_CREATE) or a free text (TEXT_CREATE) at the tapped point.
package com.soldebex.pdf.tools;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.FreeText;
import com.soldebex.pdf.annots.Popup;
import com.soldebex.pdf.annots.Text;

public class TextInputCreate extends Tool {
    private static final ColorPt NOTE_COLOR = new ColorPt(1, 1, 0);
    private final ToolManager.ToolMode mode;

    public TextInputCreate(PDFViewCtrl ctrl, ToolManager.ToolMode mode) {
        super(ctrl);
        this.mode = mode;
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return mode;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        final int page = mPdfViewCtrl.getCurrentPage();
        final double[] p = pagePoint(e);
        final EditText input = new EditText(mPdfViewCtrl.getContext());
        new AlertDialog.Builder(mPdfViewCtrl.getContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> create(page, p, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> {
                    finish();
                    toolManager().applyNextTool();
                })
                .show();
        return true;
    }

    private void create(int page, double[] p, String text) {
        if (text.trim().isEmpty()) return;
        PDFDoc doc = mPdfViewCtrl.getDoc();
        Annot annot;
        if (mode == ToolManager.ToolMode.TEXT_ANNOT_CREATE) {
            Text note = Text.create(doc, new Point(p[0], p[1]));
            note.setIcon(0);
            note.setContents(text);
            note.setColor(NOTE_COLOR, 3);
            Popup popup = Popup.create(doc, new Rect(p[0] + 20, p[1] - 80, p[0] + 200, p[1] + 20));
            popup.setContents(text);
            popup.setParent(note);
            note.setPopup(popup);
            annot = note;
        } else {
            FreeText freeText = FreeText.create(doc, new Rect(0, 0, 0, 0));
            String[] lines = text.split("\n");
            int longest = 0;
            for (String line : lines) longest = Math.max(longest, line.length());
            double size = freeText.getFontSize();
            freeText.setRect(new Rect(p[0], p[1] - lines.length * size * 1.2 - 4, p[0] + Math.max(20, longest * size * 0.6) + 4, p[1]));
            freeText.setContents(text);
            freeText.setBorderStyle(new Annot.BorderStyle(0));
            annot = freeText;
        }
        toolManager().addAnnot(page, annot);
    }
}
