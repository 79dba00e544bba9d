/*
 * Pass-through stream that counts bytes written and reports a running percent of totalBytes to the
 * listener after each write.
 */
package com.pelvilio.base.http;

import com.pelvilio.base.classes.ProgressNotifier;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends FilterOutputStream {
	/**
	 * Called on every write with no null check; executeRequest only builds this stream when a
	 * listener exists.
	 */
	private ProgressNotifier listener;
	private long bytesWritten;
	private final long totalBytes;

	public ProgressOutputStream(OutputStream out, ProgressNotifier listener, long totalBytes) {
		super(out);
		this.listener = listener;
		this.bytesWritten = 0;
		this.totalBytes = totalBytes;
	}
	
	private int toPercent(long bytes) {
		// Zero bytes gives 0 without dividing; otherwise 250 of 1000 gives 25.
		if(bytes == 0) return 0;
		return (int) ((bytes * 100L) / this.totalBytes);
	}
	
	/**
	 * Overriding the block form forwards whole buffers in one call instead of FilterOutputStream's
	 * default of one write per byte.
	 */
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		bytesWritten += length;
		listener.setProgress(toPercent(bytesWritten));
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		bytesWritten++;
		listener.setProgress(toPercent(bytesWritten));
	}
}
