/*
 * Turns web addresses in text into link spans. For promoted posts it swaps each link for one that
 * reports the click to the ad statistics before opening it.
 */
package com.elvaza.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import java.util.List;

public abstract class Linkify {
    public static void addWebLinks(SpannableStringBuilder text) {
        android.text.util.Linkify.addLinks(text, android.text.util.Linkify.WEB_URLS);
    }

    /**
     * In a promoted post a click on a web link is also reported to the ad statistics.
     */
    public static void addWebLinks(SpannableStringBuilder text, boolean is_ad, final List statistics, final String post_id, final String ad_data, final String track_code) {
        addWebLinks(text);
        if (!is_ad)
            return;
        // getSpans returns an array, so spans can be removed and added while looping over it.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // Start and end must be read before removeSpan, after which the span has no position.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    AdEvents.reportPostLinkClick(statistics, post_id, ad_data, track_code, getURL());
                    // The click is reported first, then the link opens as usual.
                    super.onClick(widget);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
