/*
 * Owns a native reflow handle supplied by the caller and forwards every getter and setter to a
 * static native method, keyed by that handle. destroy releases the handle and sets the field to 0.
 * close and finalize both route through destroy, so a second call finds 0 and does nothing.
 * Methods called after destroy pass a handle of 0 to native code.
 */
package com.soldebex.pdf;

public class Reflow implements AutoCloseable {
    /**
     * Native pointer owned by this object, where 0 means released. After construction, destroy is
     * the only place that changes it.
     */
    private long handle;

    /**
     * Takes ownership of the given handle without checking it. A handle of 0 makes destroy a
     * no-op.
     */
    public Reflow(long handle) {
        this.handle = handle;
    }

    public long __GetHandle() {
        return handle;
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
        // The 0 check makes destroy idempotent: a later call from close or finalize skips the
        // native Destroy.
        if (this.handle != 0) {
            Destroy(handle);
            this.handle = 0;
        }
    }

    /**
     * Finalizer method
     */
    @Override
    protected void finalize() {
        this.destroy();
    }

    public String getAnnot(String annot) {
        return GetAnnot(handle, annot);
    }

    public String getHtml() {
        return GetHtml(handle);
    }

    /**
     * Unlike the setters below, this one returns the native String result.
     */
    public String setAnnot(String annot) {
        return SetAnnot(handle, annot);
    }

    /**
     * Each setter from here on changes the native object directly and returns void, so these
     * setters cannot be chained.
     */
    public void setCustomStyles(String value) {
        SetCustomStyles(handle, value);
    }

    public void setDoNotReflowTextOverImages(boolean value) {
        SetDoNotReflowTextOverImages(handle, value);
    }

    public void setFontOverrideName(String value) {
        SetFontOverrideName(handle, value);
    }

    public void setHTMLOutputTextMarkup(boolean value) {
        SetHTMLOutputTextMarkup(handle, value);
    }

    public void setHideBackgroundImages(boolean value) {
        SetHideBackgroundImages(handle, value);
    }

    public void setHideImagesUnderInvisibleText(boolean value) {
        SetHideImagesUnderInvisibleText(handle, value);
    }

    public void setHideImagesUnderText(boolean value) {
        SetHideImagesUnderText(handle, value);
    }

    public void setIncludeBBoxForRecognizedZones(boolean value) {
        SetIncludeBBoxForRecognizedZones(handle, value);
    }

    public void setIncludeImages(boolean value) {
        SetIncludeImages(handle, value);
    }

    public void setMessageWhenNoReflowContent(String value) {
        SetMessageWhenNoReflowContent(handle, value);
    }

    public void setMessageWhenReflowFailed(String value) {
        SetMessageWhenReflowFailed(handle, value);
    }

    static native void Destroy(long reflow);

    static native String GetAnnot(long reflow, String annot);

    static native String GetHtml(long reflow);

    static native String SetAnnot(long reflow, String annot);

    static native void SetCustomStyles(long reflow, String value);

    static native void SetDoNotReflowTextOverImages(long reflow, boolean value);

    static native void SetFontOverrideName(long reflow, String value);

    static native void SetHTMLOutputTextMarkup(long reflow, boolean value);

    static native void SetHideBackgroundImages(long reflow, boolean value);

    static native void SetHideImagesUnderInvisibleText(long reflow, boolean value);

    static native void SetHideImagesUnderText(long reflow, boolean value);

    static native void SetIncludeBBoxForRecognizedZones(long reflow, boolean value);

    static native void SetIncludeImages(long reflow, boolean value);

    static native void SetMessageWhenNoReflowContent(long reflow, String value);

    static native void SetMessageWhenReflowFailed(long reflow, String value);
}
