package com.elvaza.utils;

import android.widget.AbsListView;

import com.elvaza.kate.KApplication;

/**
 * Holds image loading while a list flings and lets it go on once the fling ends.
 */
public class ScrollPauser {
    public void scrollStateChanged(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            KApplication.getImageLoader().pause();
        else
            KApplication.getImageLoader().resume();
    }
}
