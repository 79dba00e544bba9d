/*
 * Creates PDF annotations from parsed AnnotInfo values and adds them to pages. Each add method
 * creates its annotation on info.rect, then applies the unique id, border and colour through
 * applyCommonProperties. It then sets the type-specific data and ends with pushToPage, which
 * refreshes the appearance and adds the annotation to its page. Page indices passed in are
 * zero-based.
 */
package com.pelvilio.pdfview.pdf.annots;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.FreeText;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.annots.Ink;
import com.soldebex.pdf.annots.Popup;
import com.soldebex.pdf.annots.StrikeOut;
import com.soldebex.pdf.annots.Text;
import com.soldebex.pdf.annots.TextMarkup;
import com.soldebex.pdf.annots.Underline;

public abstract class AnnotationWriter {
    /**
     * pageIndex is zero-based and converted to the one-based number that getPage takes; when
     * getPage returns null, the annotation is not added and no error is raised.
     */
    public static void pushToPage(PDFDoc doc, int pageIndex, Annot annot) {
        Page page = doc.getPage(pageIndex + 1);
        if (page == null) {
            return;
        }
        // The appearance is refreshed after every property is set, so the drawn look matches them.
        annot.refreshAppearance();
        page.annotPushFront(annot);
    }

    public static void addFreeText(PDFDoc doc, AnnotInfo info) {
        FreeText freeText = FreeText.create(doc, info.rect);
        applyCommonProperties(freeText, info);
        freeText.setContents(info.text);
        // Text colour comes from the same color array that other types use for their border
        // colour.
        freeText.setTextColor(new ColorPt(info.color[0], info.color[1], info.color[2]), 3);
        // A font size of -1 means none was given, and the default size is kept.
        if (info.fontSize > 0.0f) {
            freeText.setFontSize(info.fontSize);
        }

        pushToPage(doc, info.pageIndex, freeText);
    }

    public static void addHighlight(PDFDoc doc, AnnotInfo info) {
        TextMarkup highlight = Highlight.create(doc, info.rect);
        applyCommonProperties(highlight, info);
        // quads holds QuadPoints from "rects". It is null when the JSON had no "rects", and the
        // exception from size() marks the annotation as not loaded.
        for (int i = 0; i < info.quads.size(); i++) {
            highlight.setQuadPoint(i, (QuadPoint) info.quads.get(i));
        }
        pushToPage(doc, info.pageIndex, highlight);
    }

    public static void addInk(PDFDoc doc, AnnotInfo info) {
        Ink ink = Ink.create(doc, info.rect);
        applyCommonProperties(ink, info);
        // inkPoints holds PathPoints from "lines", each with its path and point index.
        for (int i = 0; i < info.inkPoints.size(); i++) {
            PathPoint pp = (PathPoint) info.inkPoints.get(i);
            ink.setPoint(pp.pathIndex, pp.pointIndex, pp.point);
        }
        pushToPage(doc, info.pageIndex, ink);
    }

    public static void addTextNote(PDFDoc doc, AnnotInfo info) {
        // The popup starts with an empty rect; it is linked both ways with the note through
        // setParent and setPopup, and both go onto the same page, the note first.
        Popup popup = Popup.create(doc, new Rect(0.0d, 0.0d, 0.0d, 0.0d));
        popup.setContents(info.text);
        // The note is anchored at the bounding box's (x1, y1) corner; the rest of the rect is not
        // used.
        Text textNote = Text.create(doc, new Point(info.rect.getX1(), info.rect.getY1()));
        applyCommonProperties(textNote, info);
        textNote.setIcon(0);
        textNote.setContents(info.text);
        popup.setParent(textNote);
        textNote.setPopup(popup);
        pushToPage(doc, info.pageIndex, textNote);
        pushToPage(doc, info.pageIndex, popup);
    }

    public static void addStrikeOut(PDFDoc doc, AnnotInfo info) {
        TextMarkup strikeOut = StrikeOut.create(doc, info.rect);
        applyCommonProperties(strikeOut, info);
        // As in addHighlight, quads must not be null here.
        for (int i = 0; i < info.quads.size(); i++) {
            strikeOut.setQuadPoint(i, (QuadPoint) info.quads.get(i));
        }
        pushToPage(doc, info.pageIndex, strikeOut);
    }

    public static void addUnderline(PDFDoc doc, AnnotInfo info) {
        TextMarkup underline = Underline.create(doc, info.rect);
        applyCommonProperties(underline, info);
        for (int i = 0; i < info.quads.size(); i++) {
            underline.setQuadPoint(i, (QuadPoint) info.quads.get(i));
        }
        pushToPage(doc, info.pageIndex, underline);
    }
    /**
     * Sets the unique id to info.name, which AnnotationParser fills with the running annotation
     * count.
     */
    private static void applyCommonProperties(Annot annot, AnnotInfo info) {
        annot.setUniqueID(info.name);
        Annot.BorderStyle borderStyle = annot.getBorderStyle();

        // FreeText annotations get no border and no colour set here.
        if (annot.getType() == Annot.e_FreeText) {
            borderStyle.setWidth(0.0d);
        } else {
            // The JSON "lineWidth" value defaults to 1.0.
            borderStyle.setWidth(info.lineWidth);
            annot.setColor(
                    new ColorPt(info.color[0], info.color[1], info.color[2]), 3);
        }
        // The border style is written back with setBorderStyle after its width is changed.
        annot.setBorderStyle(borderStyle);
    }
}
