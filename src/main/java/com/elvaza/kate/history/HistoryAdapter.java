/*
 * List adapter that renders HistoryItem rows in the links_item layout, each with a title, an image
 * loaded through the app's image loader and a label for the item type. displayData copies the
 * given list, so later changes to the caller's list have no effect until it is called again.
 * getView stores each row's item in the view's tag, and HistoryActivity's click listener reads it
 * from there.
 */
package com.elvaza.kate.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class HistoryAdapter extends BaseAdapter {
    private ArrayList<HistoryItem> items=new ArrayList<HistoryItem>();
    private Activity activity;

    public HistoryAdapter(Activity activity) {
        this.activity=activity;
    }

    /**
     * A null argument empties the current list; otherwise a new copy replaces it, and
     * notifyDataSetChanged then refreshes the ListView.
     */
    public void displayData(ArrayList<HistoryItem> items) {
        if (items == null)
            this.items.clear();
        else
            this.items=new ArrayList<HistoryItem>(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // A position equal to the size returns null instead of throwing; any other out-of-range
        // position still throws from the list.
        if(position==items.size())
            return null;
        return items.get(position);
    }

    public long getItemId(int position) {
        // As in getItem, the position one past the end maps to -1; otherwise the position itself
        // serves as the id.
        if(position==items.size())
            return -1;
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        try {
            // A recycled row is reused as is; a layout is inflated only when no convertView is
            // given.
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.links_item, parent, false);
            }

            HistoryItem item = items.get(position);
            ((TextView) vi.findViewById(R.id.tv_link_title)).setText(item.title);

            ImageView iv= (ImageView) vi.findViewById(R.id.iv_link_pic);
            KApplication.getImageLoader().DisplayImage(item.image_url, iv, true, 90, Helper.getAvaStubId(), true);

            TextView tv_description = (TextView) vi.findViewById(R.id.tv_link_descriptions);
            // The label is the user string for type 100, the group string for type 0, and null for
            // any other type, which leaves the description empty.
            String strType = getStringType(item.type);
            tv_description.setText(strType);

            vi.setTag(item);
            return vi;

        } catch (Exception ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }

        return vi;
    }

    private String getStringType(int type) {
        switch (type) {
            case 100:
                return activity.getString(R.string.label_user);
            case 0:
                return activity.getString(R.string.group);
            default:
                return null;
        }
    }

    /**
     * A single view type means any recycled convertView fits any row.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }
}
