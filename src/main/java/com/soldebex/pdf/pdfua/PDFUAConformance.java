package com.soldebex.pdf.pdfua;

/**
 * Wraps a native handle. Call close or destroy when done, since finalize runs only when the
 * collector reaches this object.
 */
public class PDFUAConformance implements AutoCloseable {
    private long handle;

    static native long Create();

    static native void AutoConvert(long handle, String src, String dest, long m_wrapDictionary);

    static native void Destroy(long handle);

    /**
     * Takes ownership of an existing handle; destroy will free it.
     */
    public PDFUAConformance(long p) {
        handle = p;
    }

    // for internal use only.
    public static PDFUAConformance __Create(long h) {
        return new PDFUAConformance(h);
    }

    // for internal use only.
    public long __GetHandle() {
        return handle;
    }

    public PDFUAConformance() {
        handle = Create();
    }

    /**
     * Automatically converts a PDF document to a PDF/UA compliant document.
     *
     * @param input_path path to an input PDF document
     * @param output_path path to an output PDF document in PDF/UA format
     *
     */
    public void autoConvert(String input_path, String output_path) {
        // Uses fresh default options, so the level falls back to e_ua_level1.
        autoConvert(input_path, output_path, new PDFUAOptions());
    }

    /**
     * Automatically converts a PDF document to a PDF/UA compliant document
     *
     * @param input_path path to an input PDF document
     * @param output_path path to an output PDF document in PDF/UA format
     * @param options optional parameters for PDF/UA conversion
     *
     */
    public void autoConvert(String input_path, String output_path, PDFUAOptions options) {
        // A null options throws NullPointerException here, before the native call.
        AutoConvert(handle, input_path, output_path, options.getDictHandle());
    }

    public class Level {
        /**
         * Use PDF/UA level 1
         */
        public static final int e_ua_level1 = 0;
    }

    /**
     * Frees the native resources used by this object
     */
    protected void finalize() {
        destroy();
    }

    /**
     * Frees the native resources used by this object
     */
    public void destroy() {
        // Zeroing the handle after Destroy makes repeated destroy, close and finalize calls
        // harmless. Destroy never receives 0.
        if (handle != 0) {
            Destroy(handle);
            handle = 0;
        }
    }

    /**
     * Frees the native resources used by this object
     */
    @Override
    public void close() {
        destroy();
    }
}
