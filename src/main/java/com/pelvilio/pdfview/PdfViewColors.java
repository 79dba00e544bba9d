/*
 * Holds two fixed int color constants for the PDF view package.
 */
package com.pelvilio.pdfview;

/**
 * Resource id constants.
 */
public abstract class PdfViewColors {
    public static final int colorOne = 2131100542;
    public static final int colorTwo = 2131100543;
}
