// Replacement of the outside PDF SDK (com.soldebex) for this build: a PDF annotation, kept as its
// Apache PDFBox dictionary.
package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

public class Annot {
    /** Types are numbered in the order of the PDF annotation subtypes. */
    private static final String[] SUBTYPES = {"Text", "Link", "FreeText", "Line", "Square", "Circle",
            "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret",
            "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark",
            "TrapNet", "Watermark", "3D", "Redact"};
    public static final int e_Text = 0, e_Link = 1, e_FreeText = 2, e_Highlight = 8, e_Underline = 9,
            e_Squiggly = 10, e_StrikeOut = 11, e_Ink = 14, e_Popup = 15, e_Widget = 19, e_Unknown = 26;

    protected final PDFDoc doc;
    protected final COSDictionary dict;

    public Annot(PDFDoc doc, COSDictionary dict) {
        this.doc = doc;
        this.dict = dict;
    }

    protected Annot(Annot annot) {
        this(annot.doc, annot.dict);
    }

    /** A new annotation dictionary of the given type, marked printable and dated now. */
    protected static COSDictionary newDict(int type, Rect rect) {
        COSDictionary d = new COSDictionary();
        d.setItem(COSName.TYPE, COSName.ANNOT);
        d.setName(COSName.SUBTYPE, SUBTYPES[type]);
        d.setItem(COSName.RECT, rectArray(rect));
        d.setInt(COSName.F, 4);
        d.setDate(COSName.M, Calendar.getInstance());
        return d;
    }

    public COSDictionary getSDFDict() {
        return dict;
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public boolean isValid() {
        return dict != null;
    }

    public int getType() {
        int i = Arrays.asList(SUBTYPES).indexOf(dict.getNameAsString(COSName.SUBTYPE));
        return i < 0 ? e_Unknown : i;
    }

    /** The page the annotation is on, found from its /P entry or by looking through the pages. */
    public Page getPage() {
        COSBase p = dict.getDictionaryObject(COSName.P);
        int index = p instanceof COSDictionary ? doc.getPDDocument().getPages().indexOf(new PDPage((COSDictionary) p)) : -1;
        for (int n = 1; index < 0 && n <= doc.getPageCount(); n++) {
            Page page = doc.getPage(n);
            for (int i = 0; i < page.getNumAnnots(); i++) {
                if (page.getAnnot(i).dict == dict) return page;
            }
        }
        return index < 0 ? new Page(doc, null, 0) : doc.getPage(index + 1);
    }

    public Rect getRect() {
        double[] r = numbers(dict.getDictionaryObject(COSName.RECT));
        Rect rect = r.length == 4 ? new Rect(r[0], r[1], r[2], r[3]) : new Rect(0, 0, 0, 0);
        rect.normalize();
        return rect;
    }

    public void setRect(Rect rect) {
        dict.setItem(COSName.RECT, rectArray(rect));
    }

    private static COSArray rectArray(Rect rect) {
        COSArray a = new COSArray();
        for (double v : new double[]{rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2()}) a.add(num(v));
        return a;
    }

    /** A PDF number holding the decimal value as written, not rounded to a float. */
    protected static COSFloat num(double value) {
        try {
            return new COSFloat(BigDecimal.valueOf(value).toPlainString());
        } catch (IOException e) {
            return new COSFloat((float) value);
        }
    }

    /** The numbers of an array; empty when the object is not an array. */
    protected static double[] numbers(COSBase base) {
        COSArray a = base instanceof COSArray ? (COSArray) base : new COSArray();
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) {
            COSBase n = a.getObject(i);
            v[i] = n instanceof COSNumber ? ((COSNumber) n).doubleValue() : 0;
        }
        return v;
    }

    /** The text of the annotation; "" when it has none. */
    public String getContents() {
        String s = dict.getString(COSName.CONTENTS);
        return s == null ? "" : s;
    }

    public void setContents(String contents) {
        dict.setString(COSName.CONTENTS, contents);
    }

    public ColorPt getColorAsRGB() {
        return colorOf(dict.getDictionaryObject(COSName.C));
    }

    /** Sets the colour with the given number of components: 0 none, 1 gray, 3 RGB. */
    public void setColor(ColorPt color, int components) {
        dict.setItem(COSName.C, colorArray(color, components));
    }

    static ColorPt colorOf(COSBase base) {
        double[] c = numbers(base);
        if (c.length == 1) return new ColorPt(c[0], c[0], c[0]);
        if (c.length == 3) return new ColorPt(c[0], c[1], c[2]);
        if (c.length == 4) return new ColorPt((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]));
        return new ColorPt(0, 0, 0);
    }

    static COSArray colorArray(ColorPt color, int components) {
        COSArray a = new COSArray();
        if (components == 1) a.add(num(color.get(0)));
        for (int i = 0; components == 3 && i < 3; i++) a.add(num(color.get(i)));
        return a;
    }

    public BorderStyle getBorderStyle() {
        COSBase bs = dict.getDictionaryObject(COSName.BS);
        if (bs instanceof COSDictionary && ((COSDictionary) bs).getDictionaryObject(COSName.W) instanceof COSNumber) {
            return new BorderStyle(((COSNumber) ((COSDictionary) bs).getDictionaryObject(COSName.W)).doubleValue());
        }
        COSBase border = dict.getDictionaryObject(COSName.BORDER);
        if (border instanceof COSArray && ((COSArray) border).size() > 2) {
            return new BorderStyle(numbers(border)[2]);
        }
        return new BorderStyle(1);
    }

    public void setBorderStyle(BorderStyle style) {
        COSDictionary bs = new COSDictionary();
        bs.setItem(COSName.TYPE, COSName.BORDER);
        bs.setItem(COSName.W, num(style.getWidth()));
        bs.setName(COSName.S, "S");
        dict.setItem(COSName.BS, bs);
        dict.removeItem(COSName.BORDER);
    }

    /** The unique id is the annotation name (/NM), kept as UTF-8 bytes. */
    public void setUniqueID(String id) {
        dict.setItem(COSName.NM, new COSString(id.getBytes(StandardCharsets.UTF_8)));
    }

    public Obj getUniqueID() {
        COSBase nm = dict.getDictionaryObject(COSName.NM);
        return nm == null ? null : new Obj(nm);
    }

    /**
     * Rebuilds the appearance stream from the annotation's properties, where PDFBox can. The rect
     * stays as it was set (PDFBox would grow it around the drawing).
     */
    public void refreshAppearance() {
        COSBase rect = dict.getItem(COSName.RECT);
        try {
            PDAnnotation.createAnnotation(dict).constructAppearances(doc.getPDDocument());
        } catch (Exception e) {
            // a missing appearance only changes how other readers draw the annotation
        }
        dict.setItem(COSName.RECT, rect);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Annot && ((Annot) o).dict == dict;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(dict);
    }

    public static class BorderStyle {
        private double width;

        public BorderStyle(double width) {
            this.width = width;
        }

        public double getWidth() {
            return width;
        }

        public void setWidth(double width) {
            this.width = width;
        }
    }
}
