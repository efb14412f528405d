package com.elvaza.kate.imagezoom;

import android.graphics.Bitmap;

/**
 * The bitmap an ImageViewTouchBase shows; null while it shows none.
 */
public class RotateBitmap {
    private final Bitmap bitmap;

    public RotateBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }
}
