/*
 * Draws its bitmap centre-crop style: draw picks one scale for both axes so the image covers the
 * bounds, centres the scaled rectangle on them and clips to the bounds.
 */
package com.elvaza.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.elvaza.kate.KApplication;

/**
 * A bitmap that fills its bounds keeping its proportions: scaled to cover them, centred, the
 * overflow cut off.
 */
public class ScaleBitmapDrawable extends BitmapDrawable {
    public ScaleBitmapDrawable(Bitmap bitmap) {
        super(KApplication.current.getResources(), bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        Rect bounds = getBounds();
        // The larger ratio wins so both sides are covered: 200x200 into 100x50 gives max(0.5,
        // 0.25) = 0.5, a 100x100 image whose top and bottom 25 px fall outside the clip.
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale / 2, h = bitmap.getHeight() * scale / 2;
        canvas.save();
        canvas.clipRect(bounds);
        canvas.drawBitmap(bitmap, null, new RectF(bounds.centerX() - w, bounds.centerY() - h, bounds.centerX() + w, bounds.centerY() + h), getPaint());
        canvas.restore();
    }
}
