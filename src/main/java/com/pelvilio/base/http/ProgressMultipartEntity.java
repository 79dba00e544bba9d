/*
 * Multipart body that reports upload progress: writeTo wraps the target stream in a
 * ProgressOutputStream, so every write of the body updates the listener.
 */
package com.pelvilio.base.http;

import com.pelvilio.base.classes.ProgressNotifier;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressNotifier listener;
    private final long totalBytes;

    public ProgressMultipartEntity(ProgressNotifier listener, long totalBytes) {
        super();
        this.listener = listener;
        // The percent base comes from the caller; executeRequest passes the file length.
        this.totalBytes = totalBytes;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new ProgressOutputStream(out, this.listener, this.totalBytes));
    }
}
