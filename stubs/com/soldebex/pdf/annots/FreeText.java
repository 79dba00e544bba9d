// Replacement of the outside PDF SDK (com.soldebex) for this build: a free text annotation. Its font size
// and text colour are kept in the default appearance string (/DA).
package com.soldebex.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.cos.COSName;

import java.math.BigDecimal;

public class FreeText extends Markup {
    private static final double DEFAULT_FONT_SIZE = 12;

    public FreeText(Annot annot) {
        super(annot);
    }

    public static FreeText create(PDFDoc doc, Rect rect) {
        FreeText freeText = new FreeText(new Annot(doc, newDict(e_FreeText, rect)));
        freeText.setDefaultAppearance(DEFAULT_FONT_SIZE, new ColorPt(0, 0, 0));
        return freeText;
    }

    private String[] da() {
        String da = dict.getString(COSName.DA);
        return da == null ? new String[0] : da.trim().split("\\s+");
    }

    private void setDefaultAppearance(double size, ColorPt c) {
        dict.setString(COSName.DA, "/Helv " + format(size) + " Tf "
                + format(c.get(0)) + " " + format(c.get(1)) + " " + format(c.get(2)) + " rg");
    }

    private static String format(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    public double getFontSize() {
        String[] da = da();
        for (int i = 1; i < da.length; i++) {
            if (da[i].equals("Tf")) return Double.parseDouble(da[i - 1]);
        }
        return DEFAULT_FONT_SIZE;
    }

    public void setFontSize(double size) {
        setDefaultAppearance(size, getTextColor());
    }

    public ColorPt getTextColor() {
        String[] da = da();
        for (int i = 1; i < da.length; i++) {
            if (da[i].equals("g")) {
                double g = Double.parseDouble(da[i - 1]);
                return new ColorPt(g, g, g);
            }
            if (da[i].equals("rg") && i >= 3) {
                return new ColorPt(Double.parseDouble(da[i - 3]), Double.parseDouble(da[i - 2]), Double.parseDouble(da[i - 1]));
            }
        }
        return new ColorPt(0, 0, 0);
    }

    /** Sets the text colour; only RGB (3 components) is kept. */
    public void setTextColor(ColorPt color, int components) {
        setDefaultAppearance(getFontSize(), color);
    }
}
