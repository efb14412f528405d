/*
 * Remembers the total from setTotalAmount and forwards each later progress value, together with
 * that total, to PhotoUploadNotification.display.
 */
package com.elvaza.kate;

import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.utils.UploadProgressListener;

/**
 * Shows an upload's progress in its notification.
 */
public class UploadProgressDisplayerToNotification implements UploadProgressListener {
    private final PhotoUploadNotification notification;
    private long total;

    public UploadProgressDisplayerToNotification(PhotoUploadNotification notification) {
        this.notification = notification;
    }

    @Override
    public void setTotalAmount(long total) {
        this.total = total;
    }

    @Override
    public void publishProgress(long current) {
        // Both values are narrowed to int; a total of 0 or less, as happens before setTotalAmount
        // is called, makes the third argument true.
        notification.display((int) total, (int) current, total <= 0);
    }
}
