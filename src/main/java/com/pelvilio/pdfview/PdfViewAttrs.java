/*
 * Holds two fixed int attribute constants for the PDF view package.
 */
package com.pelvilio.pdfview;

/**
 * Resource id constants.
 */
public abstract class PdfViewAttrs {
    public static final int attrOne = 2130772033;
    public static final int attrTwo = 2130772034;
}
