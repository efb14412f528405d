/*
 * Backs a grid with one ImageView per sticker id in ids, each loaded from the sticker URL. Views
 * are recycled, and each carries its current id as its tag. A single shared click listener reads
 * that tag, records the id with RecentStickers, and passes it to the listener if the listener is
 * still reachable. The caller supplies both the listener and the activity as weak references.
 */
package com.elvaza.kate.smile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.RecentStickers;

import java.lang.ref.WeakReference;

/**
 * A grid of stickers by id, for a sticker page of the keyboard and for the typing hints. A tap
 * passes the id to the listener and makes it the most recent sticker.
 */
public class StickerAdapter extends BaseAdapter {
    /**
     * Public and replaceable; a null array counts as no items.
     */
    public int[] ids;
    private final WeakReference listener;
    private final WeakReference activity;

    public StickerAdapter(WeakReference listener, WeakReference activity, int[] ids) {
        this.listener = listener;
        this.activity = activity;
        this.ids = ids;
    }

    /** The image of a sticker, 128 px wide. */
    public static String getStickerUrl(long sticker_id) {
        // For example, id 42 gives VK_BASE_URL followed by "sticker/42-128.png".
        return Helper.VK_BASE_URL + "sticker/" + sticker_id + "-128.png";
    }

    @Override
    public int getCount() {
        return ids == null ? 0 : ids.length;
    }

    @Override
    public Object getItem(int position) {
        return ids[position];
    }

    @Override
    public long getItemId(int position) {
        return ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        // A view is built only on first use; a recycled view keeps its size, scale type and click
        // listener, and only its tag and image change.
        if (view == null) {
            view = new ImageView((Activity) activity.get());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(64)));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(click);
        }
        // The tag is updated on every bind, so a recycled view reports the sticker it now shows
        // rather than the one it was made for.
        view.setTag(ids[position]);
        KApplication.getImageLoader().DisplayImage(getStickerUrl(ids[position]), view, false, 64, 0, false);
        return view;
    }

    private final View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer that was autoboxed into the tag in getView.
            int id = (Integer) v.getTag();
            RecentStickers.add(id);
            SmilePagerAdapter.SmileSelectedListener l = (SmilePagerAdapter.SmileSelectedListener) listener.get();
            // The listener may already have been collected; the sticker is still added to the
            // recent list before this check.
            if (l != null)
                l.stickerSelected(id);
        }
    };
}
