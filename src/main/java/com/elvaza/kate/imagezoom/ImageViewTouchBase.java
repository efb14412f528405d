package com.elvaza.kate.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvaza.kate.PhotoViewerAdapter;

/**
 * An ImageView that fits its bitmap to the view and lets it be zoomed and moved. The display
 * matrix is the base matrix (fit and centre) followed by the user's zoom and shift, so a scale of 1
 * is the fitted image.
 */
public class ImageViewTouchBase extends ImageView {
    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
    protected Handler mHandler = new Handler();
    protected float mMaxZoom = 6f;
    private PhotoViewerAdapter.OnPhotoZoomingListener mZoomingListener;
    private boolean mZoomed;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnZoomingListener(PhotoViewerAdapter.OnPhotoZoomingListener listener) {
        mZoomingListener = listener;
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageRotateBitmapReset(new RotateBitmap(bitmap), reset);
    }

    /** reset: back to the fitted image; otherwise the zoom and shift stay. */
    public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
        mBitmapDisplayed = bitmap;
        setImageBitmap(bitmap.getBitmap());
        if (reset)
            mSuppMatrix.reset();
        fit();
        if (reset)
            onZoom(1f);
    }

    /** A bitmap set directly (SinglePhotoViewer) is fitted and measured like one set with reset. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (mBitmapDisplayed.getBitmap() != bitmap) {
            mBitmapDisplayed = new RotateBitmap(bitmap);
            mSuppMatrix.reset();
            fit();
            onZoom(1f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            fit();
    }

    /** Sets the base matrix and the maximum zoom for the bitmap and the view's size. */
    private void fit() {
        float w = mBitmapDisplayed.getWidth(), h = mBitmapDisplayed.getHeight();
        mBaseMatrix.reset();
        if (w > 0 && h > 0 && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min(getWidth() / w, getHeight() / h);
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
            // At least 2 bitmap pixels to a screen pixel at the largest zoom.
            mMaxZoom = Math.max(6f, 2f / scale);
        }
        setImageMatrix(getImageViewMatrix());
        center();
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    /** Centres the image where it is smaller than the view, else keeps the view covered. */
    protected void center() {
        if (mBitmapDisplayed.getBitmap() == null)
            return;
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
        getImageViewMatrix().mapRect(rect);
        mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(getImageViewMatrix());
    }

    private static float shift(float start, float end, int size) {
        if (end - start < size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }

    /** Called whenever the scale changes. */
    protected void onZoom(float scale) {
        if (mZoomed != scale > 1f)
            onZoomChanged(scale);
    }

    /** Tells the listener whether the photo is now zoomed in. */
    protected void onZoomChanged(float scale) {
        mZoomed = scale > 1f;
        if (mZoomingListener != null)
            mZoomingListener.onPhotoZoomed(mZoomed);
    }

    protected void onSingleTap() {
        if (mZoomingListener != null)
            mZoomingListener.onSingleTap();
    }

    /** Zoom buttons: ImageViewTouch sets the scale, after which the image is brought back in view. */
    public void setZoom(int zoom) {
        center();
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.min(scale, mMaxZoom);
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        onZoom(getScale());
    }

    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float old_scale = getScale();
        final long start = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            public void run() {
                float t = Math.min(1f, (System.currentTimeMillis() - start) / durationMs);
                zoomTo(old_scale + (scale - old_scale) * t, centerX, centerY);
                if (t < 1f)
                    mHandler.post(this);
            }
        });
    }

    public void scrollBy(float x, float y) {
        mSuppMatrix.postTranslate(x, y);
        center();
    }

    public void scrollBy(final float x, final float y, final float durationMs) {
        final long start = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            float done_x, done_y;

            public void run() {
                float t = Math.min(1f, (System.currentTimeMillis() - start) / durationMs);
                scrollBy(x * t - done_x, y * t - done_y);
                done_x = x * t;
                done_y = y * t;
                if (t < 1f)
                    mHandler.post(this);
            }
        });
    }

    /**
     * {view width and height (zeros while no bitmap is shown), bitmap width and height, the 9
     * values of the display matrix}.
     */
    public Object[] getValues() {
        boolean shown = mBitmapDisplayed.getBitmap() != null;
        double[] view_size = {shown ? getWidth() : 0, shown ? getHeight() : 0};
        double[] bitmap_size = {mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight()};
        float[] matrix = new float[9];
        getImageViewMatrix().getValues(matrix);
        return new Object[]{view_size, bitmap_size, matrix};
    }
}
