package com.soldebex.pdf;

public class BarcodeModule {

    /**
     * Only static members, so no instances are created.
     */
    private BarcodeModule() {}

    /**
     * Extracts barcodes from the given pdf document into the given file.
     *
     * @param doc the pdf document to extract barcodes from
     * @param exported_text_file_path The file path to save the result to
     * @param p the options of the method, or null for the defaults
     */
    public static void extractBarcodes(PDFDoc doc, String exported_text_file_path, BarcodeOptions p) {
        // A null p is replaced by a fresh default options object, so native code always receives a
        // handle from a() rather than 0.
        if (p == null) {
            p = new BarcodeOptions();
        }
        ExtractBarcodes(doc.__GetHandle(), exported_text_file_path, p.a());
    }

    /**
     * Extracts barcodes from the given pdf document into the given file, using the default options.
     *
     * @param doc the pdf document to extract barcodes from
     * @param exported_text_file_path The file path to save the result to
     */
    public static void extractBarcodes(PDFDoc doc, String exported_text_file_path) {
        // Same as passing null options, which become a new default BarcodeOptions.
        extractBarcodes(doc, exported_text_file_path, null);
    }

    /**
     * Extracts barcodes from the given pdf document as a string.
     *
     * @param doc the pdf document to extract barcodes from
     * @param p the options of the method, or null for the defaults
     * @return The string of the exported text
     */
    public static String extractBarcodesAsString(PDFDoc doc, BarcodeOptions p) {
        if (p == null) {
            p = new BarcodeOptions();
        }
        // Its source is the same null-to-defaults substitution as extractBarcodes.
        return ExtractBarcodesAsString(doc.__GetHandle(), p.a());
    }

    /**
     * Extracts barcodes from the given pdf document as a string, using the default options.
     *
     * @param doc the pdf document to extract barcodes from
     * @return The string of the exported text
     */
    public static String extractBarcodesAsString(PDFDoc doc) {
        return extractBarcodesAsString(doc, null);
    }

    /**
     * Checks if the barcode module is available.
     *
     * @return True, if the barcode module is available, otherwise false.
     */
    public static boolean isModuleAvailable() {
        return IsModuleAvailable();
    }

    static native void ExtractBarcodes(long h_doc, String exported_text_file_path, long handleOptions);
    static native String ExtractBarcodesAsString(long h_doc, long handleOptions);
    static native boolean IsModuleAvailable();
}
