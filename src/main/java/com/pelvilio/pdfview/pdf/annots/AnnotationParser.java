/*
 * Reads a saved annotations JSON file, recreates its annotations in a PDFDoc, and returns the ones
 * that failed to load. Top-level keys are zero-based page indices as strings, each mapping to an
 * array of objects. Each object has a "type" and a "boundingBox", and may have "contents",
 * "rects", "lines", "color", "fontSize" or "FontSize", "lineWidth" and "cropboxApply". parseAnnot
 * turns each object into an AnnotInfo, shifting coordinates by the page crop box origin when
 * asked, and AnnotationWriter draws it. loadBookmarks reads the "bookmarks" string from a file of
 * the same kind.
 */
package com.pelvilio.pdfview.pdf.annots;

import com.pelvilio.base.classes.LogEntry;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.Rect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnnotationParser {
    /**
     * Offset added to coordinates read from the JSON; it stays (0, 0) unless the annotation asks
     * for the crop box origin.
     */
    private static class Origin {
        public double x;
        public double y;

        public Origin(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Throws JSONException when "boundingBox" is missing or short, or when "lines" or "rects"
     * entries are malformed; loadAnnotations catches this and records the annotation as not
     * loaded.
     */
    private static AnnotInfo parseAnnot(PDFDoc doc, JSONObject annotation, int pageIndex, String type, String uniqueId) throws JSONException {
        AnnotInfo info = new AnnotInfo();
        Origin origin = new Origin(0.0d, 0.0d);

        if (annotation.has("cropboxApply")) {
            if (annotation.getBoolean("cropboxApply")) {
                // getPage takes a one-based page number, while pageIndex comes from the zero-based
                // JSON key.
                Page page = doc.getPage(pageIndex + 1);
                origin.x = page.getCropBox().getX1();
                origin.y = page.getCropBox().getY1();
            }
            // The flag is removed from the JSON object itself, so a failed annotation is reported
            // without it.
            annotation.remove("cropboxApply");
        }

        info.pageIndex = pageIndex;
        info.type = type;
        // The id is the running count of annotations over all pages, so the third annotation read
        // gets "2", whatever its page.
        info.name = uniqueId;
        info.rect = parseBoundingBox(annotation, origin);
        info.text = annotation.has("contents") ? annotation.getString("contents") : "";
        info.quads = parseRects(annotation, origin);
        info.inkPoints = parseLines(annotation, origin);
        info.color = parseColor(annotation);
        info.fontSize = parseFontSize(annotation);

        try {
            // A missing or non-numeric "lineWidth" falls back to 1.0.
            info.lineWidth = annotation.getDouble("lineWidth");
        } catch (Exception ignored) {
            info.lineWidth = 1.0d;
        }
        return info;
    }

    private static double[] parseColor(JSONObject annotation) {
        // Starts black, and each channel read overwrites its own slot, so {"red": 1} yields [1, 0,
        // 0]: red is set before the missing "green" throws, and the rest stay 0.
        double[] defaultColor = new double[]{0.0d, 0.0d, 0.0d};
        try {
            JSONObject colorObj = annotation.getJSONObject("color");
            defaultColor[0] = colorObj.getDouble("red");
            defaultColor[1] = colorObj.getDouble("green");
            defaultColor[2] = colorObj.getDouble("blue");
        } catch (Exception ignored) {
        }
        return defaultColor;
    }

    private static float parseFontSize(JSONObject annotation) {
        // -1 means no size was given; when both keys are present, "fontSize" wins over "FontSize".
        if (!annotation.has("fontSize") && !annotation.has("FontSize")) {
            return -1.0f;
        }
        try {
            return (float) (annotation.has("fontSize") ?
                    annotation.getDouble("fontSize") :
                    annotation.getDouble("FontSize"));
        } catch (Exception e) {
            DebugLog.logException(e, "Parse annotation correctly but value fontSize cannot be converted to float", false);
            return -1.0f;
        }
    }

    /**
     * Returns null when there is no "lines" key. Each inner array is one ink path, and each [x, y]
     * point becomes a PathPoint carrying its path and point index. For example,
     * [[[1,2],[3,4]],[[5,6]]] gives the indices (0,0), (0,1) and (1,0).
     */
    private static ArrayList parseLines(JSONObject annotation, Origin origin) throws JSONException {
        if (!annotation.has("lines")) {
            return null;
        }
        ArrayList<PathPoint> points = new ArrayList<>();
        JSONArray lines = annotation.getJSONArray("lines");
        for (int indexLine = 0; indexLine < lines.length(); indexLine++) {
            JSONArray line = lines.getJSONArray(indexLine);
            for (int indexPoint = 0; indexPoint < line.length(); indexPoint++) {
                JSONArray point = line.getJSONArray(indexPoint);
                double x = origin.x + point.getDouble(0);
                double y = origin.y + point.getDouble(1);
                points.add(new PathPoint(indexLine, indexPoint, new Point(x, y)));
            }
        }
        return points;
    }

    /**
     * Returns an empty object when the file is missing or empty; a file that is not a JSON object
     * throws JSONException to the caller.
     */
    public static JSONObject loadAnnotations(String path, PDFDoc doc) throws IOException, JSONException {
        if (!(new File(path)).exists()) return new JSONObject();

        String fileJsonString = FileUtils.readFileAsString(path);
        if (fileJsonString == null || fileJsonString.isEmpty()) return new JSONObject();

        JSONObject root = new JSONObject(fileJsonString);
        JSONObject jsonWithAnnotsNoLoadedIntoPDF = new JSONObject();
        int annotationCount = 0;
        int pageIndex = 0;

        // Keys "0" through the page count, inclusive, are tried, and keys outside that range are
        // not read.
        while (pageIndex <= doc.getPageCount()) {
            String pageKey = Integer.toString(pageIndex);
            if (root.has(pageKey)) {
                JSONArray page = root.getJSONArray(pageKey);

                for (int i = 0; i < page.length(); i++) {
                    JSONObject annotation = page.getJSONObject(i);
                    // Each annotation is tried on its own, so one failure is recorded and the rest
                    // still load.
                    try {
                        String type = annotation.getString("type");
                        AnnotInfo annotInfo = parseAnnot(doc, annotation, pageIndex, type, String.valueOf(annotationCount));
                        // Types not listed here are parsed but add nothing, and they are not
                        // recorded as failures.
                        if (type.equals("Highlight")) {
                            AnnotationWriter.addHighlight(doc, annotInfo);
                        } else if (type.equals("StrikeOut")) {
                            AnnotationWriter.addStrikeOut(doc, annotInfo);
                        } else if (type.equals("Underline")) {
                            AnnotationWriter.addUnderline(doc, annotInfo);
                        } else if (type.equals("FreeText")) {
                            AnnotationWriter.addFreeText(doc, annotInfo);
                        } else if (type.equals("Text")) {
                            AnnotationWriter.addTextNote(doc, annotInfo);
                        } else if (type.equals("Ink")) {
                            AnnotationWriter.addInk(doc, annotInfo);
                        }
                    } catch (Exception e) {
                        // Failed annotations are appended under the same page key as in the input,
                        // so the result has the file's layout.
                        if (jsonWithAnnotsNoLoadedIntoPDF.has(pageKey)) {
                            jsonWithAnnotsNoLoadedIntoPDF.getJSONArray(pageKey).put(jsonWithAnnotsNoLoadedIntoPDF.getJSONArray(pageKey).length(), annotation);
                        } else {
                            JSONArray array = new JSONArray();
                            array.put(array.length(), annotation);
                            jsonWithAnnotsNoLoadedIntoPDF.put(pageKey, array);
                        }
                        DebugLog.error("[ANNOT] error loading annot in pdf: " + annotation.toString());
                        AppLogger.log("[ANNOT] error loading annot in pdf: " + annotation);
                        DebugLog.logException(e, "No se puedo cargar la anotación", true);
                        LogEntry.logOpenPdf(path + " - " + annotation + " - " + e.getMessage(), "LOADING_ANNOT");
                    }
                    // The counter also advances for failed annotations, keeping each id tied to
                    // the annotation's position in the file.
                    annotationCount++;
                }
            }
            pageIndex++;
        }
        DebugLog.debug("[ANNOT] Parse jsonWithAnnotsNoLoadedIntoPDF: " + jsonWithAnnotsNoLoadedIntoPDF);
        return jsonWithAnnotsNoLoadedIntoPDF;
    }

    /**
     * Returns "" when the file is missing, empty or unparsable, or has no "bookmarks" key. Unlike
     * loadAnnotations, JSON errors are caught and logged here.
     */
    public static String loadBookmarks(String path) throws IOException {
        String bookmarks = "";
        if ((new File(path)).exists()) {
            String fileJsonString = FileUtils.readFileAsString(path);
            if (fileJsonString != null && !fileJsonString.isEmpty()) {
                try {
                    JSONObject root = new JSONObject(fileJsonString);
                    if (root.has("bookmarks")) {
                        bookmarks = root.getString("bookmarks");
                    }
                } catch (Exception e) {
                    DebugLog.error("[ANNOT] error Parse bookmarks: " + bookmarks);
                    AppLogger.setKey("bookmarksFileParseError", fileJsonString);
                    DebugLog.logException(e, "No se pueden cargar los bookmarks", true);
                    LogEntry.logOpenPdf(path + " - " + e.getMessage(), "LOADING_BOOKMARK");
                }
                DebugLog.debug("[ANNOT] Parse bookmarks: " + bookmarks);
            }
        }
        return bookmarks;
    }

    /**
     * Returns null when there is no "rects" key, and an empty list when "rects" is not an object
     * holding a "rects" array. Each entry is either an origin-and-size box or four explicit
     * points.
     */
    private static ArrayList parseRects(JSONObject annotation, Origin origin) throws JSONException {
        if (!annotation.has("rects")) {
            return null;
        }

        ArrayList<QuadPoint> quads = new ArrayList<>();
        JSONArray rects;
        try {
            rects = annotation.getJSONObject("rects").getJSONArray("rects");
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        for (int i = 0; i < rects.length(); i++) {
            QuadPoint quad = new QuadPoint();
            JSONObject rect = rects.getJSONObject(i);
            // An entry without p1 to p4 is a box. For example, originX 10, originY 20, sizeWidth
            // 30 and sizeHeight 5 with a zero origin give the corners (10,20), (40,20), (40,25)
            // and (10,25), in that order.
            if(!rect.has("p3") && !rect.has("p2") && !rect.has("p1") && !rect.has("p4")) {
                double x1 = origin.x + rect.getDouble("originX");
                double y1 = origin.y + rect.getDouble("originY");
                double increseX = rect.getDouble("sizeWidth");
                double increseY = rect.getDouble("sizeHeight");
                double x2 = x1 + increseX;
                double y2 = y1 + increseY;
                quad = new QuadPoint(new Point(x1, y1), new Point(x2, y1), new Point(x2, y2), new Point(x1, y2));
            } else {
                // Explicit points are used as given, without the crop box offset. If any of p1 to
                // p4 is present all four must be, or getJSONObject throws.
                Point point1 = new Point(rect.getJSONObject("p1").getDouble("x"), rect.getJSONObject("p1").getDouble("y"));
                Point point2 = new Point(rect.getJSONObject("p2").getDouble("x"), rect.getJSONObject("p2").getDouble("y"));
                Point point3 = new Point(rect.getJSONObject("p3").getDouble("x"), rect.getJSONObject("p3").getDouble("y"));
                Point point4 = new Point(rect.getJSONObject("p4").getDouble("x"), rect.getJSONObject("p4").getDouble("y"));
                quad.p1 = point1;
                quad.p2 = point2;
                quad.p3 = point3;
                quad.p4 = point4;
            }
            quads.add(quad);
        }
        return quads;
    }

    private static Rect parseBoundingBox(JSONObject annotation, Origin origin) throws JSONException {
        // boundingBox is [x, y, width, height].
        JSONArray box = annotation.getJSONArray("boundingBox");

        double x1 = box.getDouble(0);
        double y1 = box.getDouble(1);
        double width = box.getDouble(2);
        double height = box.getDouble(3);

        double x1p = origin.x + x1;
        double y1p = origin.y + y1;
        // Ancho y alto mínimos de 20
        double x2p = x1p + Math.max(width, 20.0d);
        double y2p = y1p + Math.max(height, 20.0d);

        // Example: [10, 10, 5, 50] with a zero origin gives Rect(10, 10, 30, 60), since the width
        // is raised to 20.
        return new Rect(x1p, y1p, x2p, y2p);
    }
}
