/*
 * Static entry points that pass a document, an XLIFF string or a filter, and an options object to
 * native routines that apply or extract XLIFF. Each three-argument method turns a null options
 * into a fresh TransPDFOptions, so the native call always gets a dictionary handle. Each
 * two-argument overload passes null to reach those defaults.
 */
package com.soldebex.pdf;

import com.soldebex.filters.Filter;

public class TransPDF {
    /**
     * The private constructor stops instances, since every member is static.
     */
    private TransPDF() {}
    public static void applyXLIFF(PDFDoc doc, String xliff, TransPDFOptions options) {
        // The fresh object's getters report defaults such as batch size 20 and source language
        // "en", and getNativeHandle is never called on null.
        if (options == null) options = new TransPDFOptions();
        ApplyXLIFF(doc.__GetHandle(), xliff, options.getNativeHandle());
    }
    public static void applyXLIFFWithFilter(PDFDoc doc, Filter filter, TransPDFOptions options) {
        if (options == null) options = new TransPDFOptions();
        // The filter is not checked, so a null filter throws NullPointerException here.
        ApplyXLIFFWithFilter(doc.__GetHandle(), filter.__GetHandle(), options.getNativeHandle());
    }
    public static void extractXLIFF(PDFDoc doc, String xliff, TransPDFOptions options) {
        if (options == null) options = new TransPDFOptions();
        ExtractXLIFF(doc.__GetHandle(), xliff, options.getNativeHandle());
    }
    public static void extractXLIFFWithFilter(PDFDoc doc, Filter filter, TransPDFOptions options) {
        if (options == null) options = new TransPDFOptions();
        ExtractXLIFFWithFilter(doc.__GetHandle(), filter.__GetHandle(), options.getNativeHandle());
    }
    public static void applyXLIFF(PDFDoc doc, String xliff) {
        // Passing null sends the call to the three-argument form, which supplies default options.
        applyXLIFF(doc, xliff, null);
    }
    public static void applyXLIFFWithFilter(PDFDoc doc, Filter filter) {
        applyXLIFFWithFilter(doc, filter, null);
    }
    public static void extractXLIFF(PDFDoc doc, String xliff) {
        extractXLIFF(doc, xliff, null);
    }
    public static void extractXLIFFWithFilter(PDFDoc doc, Filter filter) {
        extractXLIFFWithFilter(doc, filter, null);
    }

    // Native methods for implementing the public API above (internal use)

    // [native method]
    static native int ApplyXLIFF(long doc, String xliff, long options);
    // [native method]
    static native int ApplyXLIFFWithFilter(long doc, long filter, long options);
    // [native method]
    static native int ExtractXLIFF(long doc, String xliff, long options);
    // [native method]
    static native int ExtractXLIFFWithFilter(long doc, long filter, long options);
}
