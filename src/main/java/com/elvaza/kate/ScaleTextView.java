package com.elvaza.kate;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose text size follows the app-wide font scale set by BaseActivity.scaleText.
 */
public class ScaleTextView extends TextView {
    public static float scale = 1.0f;

    /**
     * When set, touches that are not on a link are left to the parent, so a tap on the text still
     * clicks the row.
     */
    public boolean dontConsumeNonUrlClicks = false;

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (scale != 1.0f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * scale);
    }

    public static void setGlobalScale(float value) {
        scale = value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dontConsumeNonUrlClicks)
            return super.onTouchEvent(event);
        if (getMovementMethod() == null || !(getText() instanceof Spannable) || getLayout() == null)
            return false;
        return getMovementMethod().onTouchEvent(this, (Spannable) getText(), event);
    }
}
