/*
 * onMeasure lays the text out with the width and height specs swapped and then reports the result
 * transposed. onDraw rotates the canvas to match before drawing the text layout directly.
 */
package com.elvaza.kate;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView turned a quarter left, read from bottom to top, for chart labels.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swapping the specs lets the text run along the parent's height; text measuring 120 by 20
        // is then reported as 20 wide and 120 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        canvas.save();
        // With the origin moved to the bottom-left and the canvas rotated by -90, the text's x
        // axis runs upward; for a height of 120, text x=0 lands at y=120.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        // Padding is applied after rotation, so it offsets the text along its own axes.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        // super.onDraw is never called, which is why the paint color and drawable state are set
        // above by hand.
        getLayout().draw(canvas);
        canvas.restore();
    }
}
