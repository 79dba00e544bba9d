/*
 * Holds the outcome of one request in whichever payload field matches its result type, plus
 * status, content type, charset, length and headers. Each constructor fills one payload field, and
 * executeRequest adds status and content type afterwards.
 */
package com.pelvilio.base.http;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpResponseData {
    public int statusCode = 0;
    public String reasonPhrase = null;
    public String text = null;
    public File file = null;
    public byte[] bytes = null;
    public InputStream stream = null;
    public String contentType = null;
    public String charset = null;
    /**
     * -1 means the length is unknown, as when Content-Length is missing.
     */
    public long contentLength = -1;
    public HashMap headers = new HashMap();

    public HttpResponseData(String text) {
        this.text = text;
    }
    public HttpResponseData(File file) {
        this.file = file;
    }

    public HttpResponseData(byte[] bytes) {
        this.bytes = bytes;
    }

    public HttpResponseData(InputStream stream, String contentType, long contentLength) {
        this.stream = stream;
        parseContentType(contentType);
        this.contentLength = contentLength;
    }

    /**
     * For "text/html; charset=UTF-8" the type becomes "text/html" and charset "UTF-8"; a header
     * without ";" is kept whole with charset unchanged, and null input changes nothing.
     */
    void parseContentType(String contentTypeHeader) {
        if (contentTypeHeader != null) {
            if (!contentTypeHeader.contains(";")) {
                this.contentType = contentTypeHeader;
            } else {
                this.contentType = contentTypeHeader.split(";")[0];
                // [\S]+ stops at whitespace, so the charset value ends at the first space.
                Matcher contentCharsetMatcher = Pattern.compile(".*charset=([\\S]+).*").matcher(contentTypeHeader);
                if (contentCharsetMatcher.matches()) {
                    charset = contentCharsetMatcher.group(1);
                }
            }
        }
    }

    public void setStatus(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

}
