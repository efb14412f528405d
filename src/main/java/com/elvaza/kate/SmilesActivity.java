/*
 * SmileAdapter turns a slice of the emoji code table, or a given list of recent entries, into
 * centered 24sp text cells. getView sets each cell's text from getItem, and one shared click
 * handler reads that text back as the code, so the text a cell shows is exactly the code that gets
 * sent.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.utils.ResCodePair;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the emoji grid adapter of the smile keyboard pages; no screen of its own is started.
 */
public abstract class SmilesActivity {

    /**
     * One emoji page: count codes of SmileHelper.codes starting at first, or, when smiles is not
     * null, those ResCodePair entries (the recent ones). A tap passes the code to the listener and
     * makes it the most recent.
     */
    public static class SmileAdapter extends BaseAdapter {
        /**
         * Index in SmileHelper.codes of this page's first cell; it is ignored when smiles is set.
         */
        private final int first;
        /**
         * Cell count used only when smiles is null; for example, first 40 with count 20 shows
         * codes[40] through codes[59].
         */
        private final int count;
        /**
         * Held weakly and read at each tap; if the listener is gone, a tap only records the recent
         * smile.
         */
        private final WeakReference listener;
        /**
         * When not null, this list replaces the first/count range entirely, both for the size and
         * for the items.
         */
        private final ArrayList smiles;
        /**
         * Supplies the context for new cells and is held weakly, like listener.
         */
        private final WeakReference activity;

        public SmileAdapter(int first, int count, WeakReference listener, ArrayList smiles, WeakReference activity) {
            this.first = first;
            this.count = count;
            this.listener = listener;
            this.smiles = smiles;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return smiles != null ? smiles.size() : count;
        }

        @Override
        public Object getItem(int position) {
            // A recent entry gives its code field; otherwise the position is offset by first, so
            // first 40 and position 3 give codes[43].
            return smiles != null ? ((ResCodePair) smiles.get(position)).code : SmileHelper.codes[first + position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView((Activity) activity.get());
                // Each cell is 40 dip tall and fills its grid column.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(40)));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                // One listener instance serves every cell, and it needs no position because the
                // cell's text is the code.
                view.setOnClickListener(click);
            }
            view.setText((String) getItem(position));
            return view;
        }

        private final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ((TextView) v).getText().toString();
                // The smile is recorded before the listener is looked up, so the recent list
                // updates even when the listener has been collected.
                SmileHelper.setRecentSmileAndSave(KApplication.current, code);
                SmilePagerAdapter.SmileSelectedListener l = (SmilePagerAdapter.SmileSelectedListener) listener.get();
                if (l != null)
                    l.selected(code);
            }
        };
    }
}
