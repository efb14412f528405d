package com.elvaza.kate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Scrolling behaviour of the main pager. While the header is shown the pager reaches below the
 * screen; the views set here (snackbar, mini player, delete region) are moved up by that much so
 * they stay at the bottom of the screen.
 */
public class FixedBottomBehavior extends AppBarLayout.ScrollingViewBehavior {
    private View snackbar;
    private View miniPlayer;
    private View bottomRegion;

    public FixedBottomBehavior() {
    }

    public FixedBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayout(View snackbar, MiniPlayer miniPlayer) {
        this.snackbar = snackbar;
        this.miniPlayer = miniPlayer;
    }

    public void setLayout3(View bottomRegion) {
        this.bottomRegion = bottomRegion;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean changed = super.onDependentViewChanged(parent, child, dependency);
        float shift = Math.min(0, parent.getHeight() - child.getBottom());
        for (View v : new View[]{snackbar, miniPlayer, bottomRegion})
            if (v != null)
                v.setTranslationY(shift);
        return changed;
    }
}
