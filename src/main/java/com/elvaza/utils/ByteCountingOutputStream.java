package com.elvaza.utils;

import java.io.OutputStream;

/**
 * Drops what is written and counts the bytes, to measure a body before sending it.
 */
public class ByteCountingOutputStream extends OutputStream {
    private long size;

    @Override
    public void write(int b) {
        size++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        size += len;
    }

    public long size() {
        return size;
    }
}
