/*
 * Owns a native template handle and passes it to a static native method on each call. A caller can
 * fill the template from a JSON string into a PDFDoc, into an output path or into a Filter. It can
 * also list the template's keys as JSON, cancel a conversion, and read the status, the error
 * string and indexed warning strings. The handle is released once through destroy, which close and
 * finalize both call.
 */
package com.soldebex.pdf;

import com.soldebex.filters.Filter;

public class TemplateDocument implements AutoCloseable {

    private long handle;

    public TemplateDocument(long handle) {
        this.handle = handle;
    }

    /**
     * Static factory equivalent to the public constructor; the new object owns the handle.
     */
    public static TemplateDocument __Create(long handle) {
        return new TemplateDocument(handle);
    }

    public long __GetHandle() {
        return handle;
    }

    public void cancelConversion() {
        CancelConversion(handle);
    }

    /**
     * AutoCloseable 
     */
    @Override
    public void close() {
        destroy();
    }

    /**
     * destroys the underlying representation
     */
    public void destroy() {
        if (this.handle != 0) {
            Destroy(handle);
            this.handle = 0;
        }
    }

    public PDFDoc fillTemplateJson(String json) {
        // Wraps the native result in a new PDFDoc through PDFDoc.__Create.
        return PDFDoc.__Create(FillTemplateJson(handle, json));
    }

    public void fillTemplateJsonToOffice(String json, String outputPath) {
        FillTemplateJsonToOffice(handle, json, outputPath);
    }

    public void fillTemplateJsonToOfficeWithFilter(String json, Filter filter) {
        // A null filter throws NullPointerException before the native call.
        FillTemplateJsonToOfficeWithFilter(handle, json, filter.__GetHandle());
    }

    /**
     * Finalizer method
     */
    @Override
    protected void finalize() {
        this.destroy();
    }

    public int getConversionStatus() {
        // Compare the result with the e_success, e_incomplete and e_failure constants declared
        // below.
        return GetConversionStatus(handle);
    }

    public String getErrorString() {
        return GetErrorString(handle);
    }

    public int getNumWarnings() {
        return GetNumWarnings(handle);
    }

    public String getTemplateKeysJson() {
        return GetTemplateKeysJson(handle);
    }

    public String getWarningString(int index) {
        // Takes a warning index whose count comes from getNumWarnings. No bounds check happens on
        // the Java side.
        return GetWarningString(handle, index);
    }

    public boolean isCancelled() {
        return IsCancelled(handle);
    }

    static native void CancelConversion(long handle);

    static native void Destroy(long handle);

    static native long FillTemplateJson(long handle, String json);

    static native void FillTemplateJsonToOffice(long handle, String json, String outputPath);

    static native void FillTemplateJsonToOfficeWithFilter(long handle, String json, long output);

    static native int GetConversionStatus(long handle);

    static native String GetErrorString(long handle);

    static native int GetNumWarnings(long handle);

    static native String GetTemplateKeysJson(long handle);

    static native String GetWarningString(long handle, int index);

    static native boolean IsCancelled(long handle);

    /**
     * Indicates the conversion was a complete success.
     */
    public static final int e_success = 0;

    /**
     * Indicates the conversion was incomplete.
     */
    public static final int e_incomplete = 1;

    /**
     * Indicates failure to convert the document.
     */
    public static final int e_failure = 2;
}
