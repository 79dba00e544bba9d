// Replacement of the outside PDF SDK (com.soldebex) for this build: a text note (sticky note).
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.cos.COSName;

public class Text extends Markup {
    /** Icon names by number; 0 is the comment bubble. */
    private static final String[] ICONS = {"Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert"};
    /** A note is drawn as a fixed-size icon whose lower left corner is the given point. */
    private static final double ICON_SIZE = 20;

    public Text(Annot annot) {
        super(annot);
    }

    public static Text create(PDFDoc doc, Point pos) {
        return new Text(new Annot(doc, newDict(e_Text, new Rect(pos.x, pos.y, pos.x + ICON_SIZE, pos.y + ICON_SIZE))));
    }

    public void setIcon(int icon) {
        dict.setName(COSName.NAME, ICONS[icon]);
    }
}
