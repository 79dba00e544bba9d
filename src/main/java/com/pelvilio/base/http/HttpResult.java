/*
 * Public view of a streamed response returned by openStream, copied field by field from
 * HttpResponseData; the stream is open and unread when handed over.
 */
package com.pelvilio.base.http;

import java.io.InputStream;
import java.util.HashMap;

public class HttpResult {
	public int statusCode = 0;
	public String reasonPhrase = null;
	public InputStream stream = null;
	public String contentType = null;
	public String charset = null;
	public long contentLength = -1;
	/**
	 * openStream replaces this map with the response header map.
	 */
	public HashMap<String, String> headers = new HashMap<>();

	HttpResult(int statusCode, String reasonPhrase, InputStream stream, String contentType, String charset, long contentLength) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.stream = stream;
		this.contentType = contentType;
		this.charset = charset;
		this.contentLength = contentLength;
	}
}
