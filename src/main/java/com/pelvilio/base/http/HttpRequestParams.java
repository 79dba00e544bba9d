/*
 * Holds the settings for one HTTP request, filled by the constructors and, for range, method and
 * headers, set directly by the request code in the same package. Each constructor chains to the
 * three-argument one, so every instance gets the same URL and timeout conversion.
 */
package com.pelvilio.base.http;

import com.pelvilio.base.classes.ProgressNotifier;

import java.io.File;
import java.util.HashMap;

class HttpRequestParams {
    String url;
    File file = null;
    int timeoutMs;
    String outputPath = null;
    ProgressNotifier listener = null;
    String expectedHash = null;
    //Omite algunas restricciones para que en ciertos casos siempre se ejecute
    boolean forceRun = false;
    String range = null;
    HashMap headers = null;
    HashMap formFields = null;
    /**
     * Name of the multipart field that carries the uploaded file; the upload entry point that
     * takes form fields overwrites it before sending.
     */
    private String fieldName = "data";
    ProgressNotifier progressListener = null;
    String method = null;

    public HttpRequestParams(String url, int timeout) {
        this(url, timeout, false);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public HttpRequestParams(String url, int timeout, boolean forceRun) {
        // Only spaces are escaped, so "a b" becomes "a%20b"; other characters pass through
        // unchanged, and a null url throws here.
        this.url = url.replaceAll(" ", "%20");
        // The timeout arrives in seconds and is kept in milliseconds, so 30 becomes 30000.
        this.timeoutMs = timeout*1000;
        this.forceRun = forceRun;
    }

    /**
     * Download form: outputPath is the destination file and listener receives download progress.
     * Uploads use progressListener instead.
     */
    public HttpRequestParams(String url, int timeout, String outputPath, ProgressNotifier listener, String expectedHash) {
        this(url, timeout);
        this.outputPath = outputPath;
        this.listener = listener;
        this.expectedHash = expectedHash;
    }

    public HttpRequestParams(String url, int timeout, File file, ProgressNotifier progressListener, boolean forceRun) {
        this(url, timeout, forceRun);
        this.file = file;
        this.progressListener = progressListener;
    }

    public HttpRequestParams(String url, int timeout, File file, ProgressNotifier progressListener, boolean forceRun, HashMap formFields){
        this(url, timeout, forceRun);
        this.file = file;
        this.progressListener = progressListener;
        this.formFields = formFields;
    }
}
