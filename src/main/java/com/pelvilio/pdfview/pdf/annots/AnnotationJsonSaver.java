/*
 * Turns a document's supported annotations and a bookmarks JSON string into one JSON object and
 * writes it to a file. save reparses the caller's JSON into a copy. addAnnots then walks every
 * page and annotation: for each supported one it writes the common properties first and then the
 * type-specific keys, and appends the result to an array keyed by the zero-based page index.
 * addBookmarks stores the parsed bookmarks, and the text is written to a ".tmp" sibling that then
 * replaces the target. Coordinates and widths are rounded to two decimals and color components to
 * four.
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
import com.soldebex.pdf.annots.StrikeOut;
import com.soldebex.pdf.annots.TextMarkup;
import com.soldebex.pdf.annots.Underline;

import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnnotationJsonSaver {

    /**
     * Annotation type codes that addAnnots serializes; annotations of any other type are skipped,
     * and isSupportedType checks membership by a linear scan of this array.
     */
    private  static int[] supportedTypes = new int[]{
            Annot.e_Highlight,
            Annot.e_StrikeOut,
            Annot.e_Underline,
            Annot.e_FreeText,
            Annot.e_Text,
            Annot.e_Ink
    };

    /**
     * A page gets a key only if it holds at least one supported annotation, for example "0" for
     * the first page. If the key already exists in jsonObject, its array is reused and appended
     * to, so entries from the input JSON stay ahead of the new ones.
     */
    private static void addAnnots(JSONObject jsonObject, PDFDoc pdfDoc) throws JSONException {

        for (int pageIndex = 0; pageIndex < pdfDoc.getPageCount(); pageIndex++) {
            // document pages are 1-based, JSON page keys are 0-based
            Page page = pdfDoc.getPage(pageIndex + 1);
            String pageKey = Integer.toString(pageIndex);
            for (int i = 0; i < page.getNumAnnots(); i++) {
                Annot annot = page.getAnnot(i);
                int type = annot.getType();
                if (isSupportedType(type)) {
                    JSONObject annotAsJson = new JSONObject();
                    // Color, bounding box, line width and contents go in first, so the
                    // type-specific method that follows can add the "type" key and its own
                    // geometry next to them.
                    addCommonProperties(annot, annotAsJson);
                    if (type == Annot.e_Highlight) {
                        addHighlight(annot, annotAsJson);
                    } else if (type == Annot.e_StrikeOut) {
                        addStrikeOut(annot, annotAsJson);
                    } else if (type == Annot.e_Underline) {
                        addUnderline(annot, annotAsJson);
                    } else if (type == Annot.e_FreeText) {
                        addFreeText(annot, annotAsJson);
                    } else if (type == Annot.e_Text) {
                        addText(annot, annotAsJson);
                    } else if (type == Annot.e_Ink) {
                        addInk(annot, annotAsJson);
                    } else {
                        continue;
                    }
                    // The page array is created lazily when the first supported annotation on that
                    // page is found.
                    JSONArray pageAnnotsAsJson;
                    if (jsonObject.has(pageKey)) {
                        pageAnnotsAsJson = jsonObject.getJSONArray(pageKey);
                    } else {
                        pageAnnotsAsJson = new JSONArray();
                        jsonObject.put(pageKey, pageAnnotsAsJson);
                    }

                    // Putting at index length() appends to the end of the array.
                    pageAnnotsAsJson.put(pageAnnotsAsJson.length(), annotAsJson);
                }
            }
        }
        DebugLog.debug("[ANNOT] create jsonAnnots: " + jsonObject);
    }

    /**
     * bookmarksString must be a JSON object text, otherwise the JSONObject constructor throws
     * JSONException; any existing "bookmarks" entry is replaced. It is synchronized on the class,
     * the same monitor as save.
     */
    public synchronized static void addBookmarks(JSONObject jsonObject, String bookmarksString) throws JSONException {

        String key = "bookmarks";
        JSONObject bookmarksJson = new JSONObject(bookmarksString);
        jsonObject.put(key, bookmarksJson);
        DebugLog.debug("[ANNOT] create jsonBookmarks: " + bookmarksString);
    }

    /**
     * Unlike the other geometry written here, these coordinates are not rounded.
     */
    static Object pointToJson(Point pdfPoint) throws JSONException {
        JSONObject point = new JSONObject();
        point.put("x", pdfPoint.x);
        point.put("y", pdfPoint.y);
        return point;
    }

    static boolean isSupportedType(int type) {
        for (int i = 0; i < supportedTypes.length; i++) {
            if (supportedTypes[i] == type) {
                return true;
            }
        }
        return false;
    }
    private static double roundTo2(double num) {
        return round(num, 2);
    }

    /**
     * Scales by 10^places, rounds to the nearest whole number and scales back, e.g. round(12.3456,
     * 2): 1234.56 → 1235 → 12.35; places of zero or less give a whole number.
     */
    private static double round(double value, int places) {
        if (places <= 0) return Math.round(value);

        double power = Math.pow(10, places);
        return Math.round(value * power) / power;
    }

    /**
     * The input object is not modified, because it is copied by serializing and reparsing its
     * text. Annotations are added before bookmarks, so a "bookmarks" key in annotsJson is always
     * overwritten.
     */
    public synchronized static void save(PDFDoc pdfDoc, String annotsFileName, JSONObject annotsJson, String bookmarksAsJson)  throws JSONException, IOException {
        // serialize annotations and bookmarks
        JSONObject outputJson = new JSONObject(annotsJson.toString());
        addAnnots(outputJson, pdfDoc);
        addBookmarks(outputJson, bookmarksAsJson);

        // write ann file
        File tmpFile = new File(annotsFileName + ".tmp");
        File file = new File(annotsFileName);
        // Passing false truncates any ".tmp" file left from an earlier write.
        FileOutputStream output = new FileOutputStream(tmpFile, false);
        try {
            // getBytes with no argument encodes using the platform default charset.
            output.write(outputJson.toString().getBytes());
        } finally {
            output.close();
        }

        // The existing target is removed before the rename, and the rename runs only if the ".tmp"
        // file is still present; the boolean results of delete and renameTo are not read.
        if ( file.exists() && tmpFile.exists()) {
            file.delete();
        }
        if (tmpFile.exists()) {
            tmpFile.renameTo(file);
        }
        DebugLog.debug("[ANNOT] SAVE AnnotsAndBookmarks: " + outputJson);
    }

    /**
     * FreeText annotations report their text color instead of the annotation color. Each component
     * is rounded to four places, and alpha is always written as 1.
     */
    private static void addColor(Annot annot, JSONObject jsonObject) throws JSONException {
        ColorPt colorPt = annot.getColorAsRGB();
        if (annot.getType() == Annot.e_FreeText) {
            FreeText freeText = new FreeText(annot);
            colorPt = freeText.getTextColor();
        }
        JSONObject color = new JSONObject();
        color.put("red", round(colorPt.get(0), 4));
        color.put("green", round(colorPt.get(1), 4));
        color.put("blue", round(colorPt.get(2), 4));
        color.put("alpha", 1);
        jsonObject.put("color", color);
    }

    private static void addFreeText(Annot annot, JSONObject jsonObject) throws JSONException {
        FreeText freeText = new FreeText(annot);
        jsonObject.put("type", "FreeText");
        // The key is spelled "FontSize", and the value is rounded to one decimal, e.g. 11.96 →
        // 12.0.
        jsonObject.put("FontSize", round((float)freeText.getFontSize(), 1));
    }

    private static void addCommonProperties(Annot annot, JSONObject jsonObject) throws JSONException {
        addColor(annot, jsonObject);
        addBoundingBox(annot, jsonObject);

        Annot.BorderStyle bs = annot.getBorderStyle();
        // Line width comes from the border style, e.g. 1.005 is stored with two decimals.
        jsonObject.put("lineWidth", roundTo2(bs.getWidth()));
        jsonObject.put("contents", annot.getContents());
    }

    private static void addHighlight(Annot annot, JSONObject jsonObject) throws JSONException {
        Highlight highlight = new Highlight(annot);
        jsonObject.put("type", "Highlight");
        addQuadRects(highlight, jsonObject);
    }

    private static void addInk(Annot annot, JSONObject jsonObject) throws JSONException {
        Ink inkAnnot = new Ink(annot);
        jsonObject.put("type", "Ink");
        addInkLines(inkAnnot, jsonObject);
    }

    /**
     * Writes "lines" as one array per ink path, each holding [x, y] pairs rounded to two decimals;
     * two paths of 3 and 5 points give arrays of 3 and 5 pairs.
     */
    private static void addInkLines(Ink inkAnnot, JSONObject jsonObject) throws JSONException {
        JSONArray lines = new JSONArray();
        for (int i=0; i< inkAnnot.getPathCount(); i++) {
            JSONArray aline = new JSONArray();
            for (int k=0; k<inkAnnot.getPointCount(i); k++) {
                Point point = inkAnnot.GetPoint(i, k);
                JSONArray apoint = new JSONArray();
                apoint.put(0, roundTo2(point.x));
                apoint.put(1, roundTo2(point.y));
                aline.put(k, apoint);
            }
            lines.put(i, aline);
        }
        jsonObject.put("lines", lines);
    }

    /**
     * Text annotations carry only the common properties plus "type"; a "fontSize" key is removed
     * first if present.
     */
    private static void addText(Annot annot, JSONObject jsonObject) throws JSONException {
        if ( jsonObject.has("fontSize")) {
            jsonObject.remove("fontSize");
        }
        jsonObject.put("type", "Text");
    }

    /**
     * When p1 and p2 share a y value, a quad is stored as an origin at p1 with width p3.x − p1.x
     * and height p3.y − p1.y. For example, p1 (10,700), p2 (50,700) and p3 (50,712) give origin
     * (10,700) and size 40 by 12. Other quads keep all four corners, unrounded.
     */
    private static void addQuadRects(TextMarkup annot, JSONObject jsonObject) throws JSONException {
        JSONArray quadRects = new JSONArray();
        for (int i=0; i<annot.getQuadPointCount(); i++) {
            QuadPoint quadPoint = annot.getQuadPoint(i);
            JSONObject quadRect = new JSONObject();

            if ( quadPoint.p1.y == quadPoint.p2.y ) {
                quadRect.put("originX", roundTo2(quadPoint.p1.x));
                quadRect.put("originY", roundTo2(quadPoint.p1.y));
                quadRect.put("sizeWidth", roundTo2(quadPoint.p3.x - quadPoint.p1.x));
                quadRect.put("sizeHeight", roundTo2(quadPoint.p3.y - quadPoint.p1.y));
            } else {
                quadRect.put("p1", pointToJson(quadPoint.p1));
                quadRect.put("p2", pointToJson(quadPoint.p2));
                quadRect.put("p3", pointToJson(quadPoint.p3));
                quadRect.put("p4", pointToJson(quadPoint.p4));
            }

            quadRects.put(i, quadRect);
        }

        // The array is wrapped in an object, so the output reads "rects": {"rects": [...]}.
        JSONObject quads = new JSONObject();
        quads.put("rects", quadRects);

        jsonObject.put("rects", quads);
    }

    /**
     * Stores [x1, y1, width, height], e.g. a rect from (10,20) to (110,70) gives [10, 20, 100,
     * 50]; if x2 is less than x1 or y2 is less than y1, the width or height comes out negative.
     */
    private static void addBoundingBox(Annot annot, JSONObject jsonObject) throws JSONException {
        Rect boundingBox = annot.getRect();

        double x1 = boundingBox.getX1();
        double y1 = boundingBox.getY1();
        double x2 = boundingBox.getX2();
        double y2 = boundingBox.getY2();

        JSONArray jsonBoundingBox = new JSONArray();
        jsonBoundingBox.put(0, roundTo2(x1));
        jsonBoundingBox.put(1, roundTo2(y1));
        jsonBoundingBox.put(2, roundTo2(x2 - x1));
        jsonBoundingBox.put(3, roundTo2(y2 - y1));

        jsonObject.put("boundingBox", jsonBoundingBox);
    }

    /**
     * StrikeOut and Underline wrap the annotation in its markup subtype so addQuadRects can read
     * the quad points, the same as Highlight.
     */
    private static void addStrikeOut(Annot annot, JSONObject jsonObject) throws JSONException {
        StrikeOut strikeOut = new StrikeOut(annot);
        jsonObject.put("type", "StrikeOut");
        addQuadRects(strikeOut, jsonObject);
    }

    private static void addUnderline(Annot annot, JSONObject jsonObject) throws JSONException {
        Underline underline = new Underline(annot);
        jsonObject.put("type", "Underline");
        addQuadRects(underline, jsonObject);
    }

}
