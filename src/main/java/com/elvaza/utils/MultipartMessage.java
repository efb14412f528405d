/*
 * Writes a form body to the given stream. setParameter writes one part's header, copies the input
 * in 8 KB chunks and ends the part, then finish writes the closing boundary and flushes. The
 * request's Content-Type header needs the same boundary, which getBoundary supplies.
 */
package com.elvaza.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart/form-data body with one file part, written straight to the stream.
 */
public class MultipartMessage {
    private static final String BOUNDARY = "----UploadBoundary7MA4YWxkTrZu0gW";
    private final OutputStream out;

    public MultipartMessage(OutputStream out) {
        this.out = out;
    }

    public static String getBoundary() {
        return BOUNDARY;
    }

    public void setParameter(String name, String file_name, InputStream input, UploadProgressListener listener) {
        try {
            write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file_name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] buffer = new byte[8192];
            long total = 0;
            // The listener gets the running total after each chunk, e.g. 20000 bytes read in full
            // buffers give 8192, 16384, 20000.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (listener != null)
                    listener.publishProgress(total);
            }
            write("\r\n");
        } catch (IOException e) {
            // I/O errors are rethrown unchecked, and neither stream is closed here.
            throw new RuntimeException(e);
        }
    }

    public void finish() {
        try {
            // The trailing -- marks the end of the body.
            write("--" + BOUNDARY + "--\r\n");
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }
}
