/*
 * Image view that adds pinch zoom, stepped double-tap zoom, drag and fling panning, and
 * button-style zoom steps through setZoom on top of ImageViewTouchBase. onTouchEvent passes every
 * event to the scale detector, and to the gesture detector only while no pinch is in progress, so
 * a pinch is not also read as a scroll. mCurrentScaleFactor is the target scale shared by pinch,
 * double tap and setZoom. Pinch and double tap clamp it between 0.9 and the max zoom, and setZoom
 * clamps it between 0.9 and 4. Lifting the finger while the scale is below 1 zooms back to 1.
 */
package com.elvaza.kate.imagezoom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

@TargetApi(8)
public class ImageViewTouch extends ImageViewTouchBase {

    /**
     * The scale last requested by this class; onZoom keeps it in step with the base view's zoom,
     * except during a pinch, when onScale sets it.
     */
    protected float mCurrentScaleFactor;
    /**
     * Step size for double-tap zoom-in, reset to a third of the max zoom whenever a bitmap is set;
     * for example, a max zoom of 6 gives 2.
     */
    protected float mScaleFactor;
    /**
     * 1 means the next double tap zooms in one step; -1 means it returns to scale 1.
     */
    protected int mDoubleTapDirection;
    protected GestureListener mGestureListener;
    protected ScaleListener mScaleListener;
    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mGestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        ViewConfiguration.getTouchSlop();

        mGestureListener = new GestureListener();
        mScaleListener = new ScaleListener();

        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

        mCurrentScaleFactor = 1f;
        mDoubleTapDirection = 1;
    }

    @Override
    public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
        super.setImageRotateBitmapReset(bitmap, reset);
        mScaleFactor = getMaxZoom() / 3;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        // The gesture detector is skipped during a pinch so that two-finger movement does not also
        // scroll or count as a tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_UP:
                // After a pinch ends below scale 1 (down to the 0.9 floor), the image is zoomed
                // back to 1.
                if (getScale() < 1f) {
                    zoomTo(1f, 50);
                }
                break;
        }
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture
        // after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (!mScaleDetector.isInProgress()) {
            mCurrentScaleFactor = scale;
        }
    }

    /**
     * Returns the next double-tap scale. With step 2 and max 6, it goes from 1 to 3, since 1+4<=6.
     * From 3, 3+4 exceeds 6, so it returns 6 and flips the direction to -1. The next tap returns 1
     * and sets the direction back to 1.
     */
    protected float onDoubleTapPost(float scale, float maxZoom) {
        if (mDoubleTapDirection == 1) {
            if ((scale + (mScaleFactor * 2)) <= maxZoom) {
                return scale + mScaleFactor;
            } else {
                mDoubleTapDirection = -1;
                return maxZoom;
            }
        } else {
            mDoubleTapDirection = 1;
            return 1f;
        }
    }

    private void onZoomChanged() {
        onZoomChanged(mCurrentScaleFactor);
    }

    @Override
    public void setZoom(int zoom) {
        // Without a bitmap, the request is ignored, and the base setZoom is not called either.
        if (mBitmapDisplayed.getBitmap() == null)
            return;
        switch (zoom)
        {
        case 1:
                // Zooming in adds 0.5 and caps the result at 4, so 3.8 becomes 4. A factor already
                // above 4, for example from a pinch, leaves the call with no effect.
                if (mCurrentScaleFactor > 4f)
                    return;
                mCurrentScaleFactor += 0.5f;
                if (mCurrentScaleFactor > 4f)
                    mCurrentScaleFactor = 4f;

                break;
        case -1:
                // Zooming out subtracts 0.5 with a floor of 0.9, so 1.2 becomes 0.9 rather than
                // 0.7.
                mCurrentScaleFactor -= 0.5f;
                if (mCurrentScaleFactor < 0.9f)
                    mCurrentScaleFactor = 0.9f;
                break;
        case 0:
                mCurrentScaleFactor = 1;
                break;
        default:
            // Values other than 1, -1 and 0 return without zooming or calling the base setZoom.
            return;
        }

        zoomTo(mCurrentScaleFactor, 200f);
        onZoomChanged();
        invalidate();
        super.setZoom(zoom);
    }

    class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScale(ScaleGestureDetector detector) {
            detector.getCurrentSpan();
            detector.getPreviousSpan();
            // The detector's factor is relative to the previous scale event, so multiplying it
            // into the stored factor accumulates the pinch; for example, 2 times 1.1 gives 2.2.
            float targetScale = mCurrentScaleFactor * detector.getScaleFactor();

            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9f));
            zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, 0.9f));
            // Any pinch resets the direction, so the next double tap zooms in again.
            mDoubleTapDirection = 1;
            invalidate();
            onZoomChanged();
            return true;
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onSingleTap();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap starts from the view's actual scale rather than mCurrentScaleFactor, then
            // clamps the next step into the 0.9 to max zoom range.
            float scale = getScale();
            float targetScale = scale;
            targetScale = onDoubleTapPost(scale, getMaxZoom());
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9f));
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale, e.getX(), e.getY(), 200);
            onZoomChanged();
            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Panning is refused for missing events, for multi-finger events, during a pinch, and
            // at exactly scale 1, where the image fits and there is nothing to move.
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleDetector.isInProgress()) return false;
            if (getScale() == 1f) return false;

            // The detector reports distance as the previous position minus the current one, so it
            // is negated to make the image follow the finger.
            scrollBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleDetector.isInProgress()) return false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Only flings faster than 800 px/s on either axis move the image. It shifts by half
            // the finger's total travel from the down event; for example, a 400 px drag to the
            // right moves it 200 px.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                scrollBy(diffX / 2, diffY / 2, 300);
                invalidate();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
