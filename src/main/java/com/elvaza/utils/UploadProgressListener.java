package com.elvaza.utils;

/**
 * Told the size of a transfer, then the running count of bytes moved.
 */
public interface UploadProgressListener {
    void setTotalAmount(long total);

    void publishProgress(long current);
}
