/*
 * Plain holder for one annotation's page index, line width, color, rectangle, font size, text,
 * name, type, quad points and ink points, with no behavior.
 */
package com.pelvilio.pdfview.pdf.annots;

import com.soldebex.pdf.Rect;

import java.util.ArrayList;

public class AnnotInfo {
    public int pageIndex;
    public double lineWidth;
    public double[] color;
    public Rect rect;
    public float fontSize;
    public String text;
    public String name;
    public String type;
    public  ArrayList quads;

    public ArrayList inkPoints;
}
