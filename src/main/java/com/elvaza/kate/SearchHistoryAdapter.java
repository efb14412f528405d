/*
 * Adapter that shows a list of strings, one per row, with each row's view tagged with its string.
 * It keeps the list reference it was given rather than a copy, so changes the caller makes to that
 * list affect getCount and getView.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class SearchHistoryAdapter extends BaseAdapter {
    private ArrayList items;

	private Activity activity;

	public SearchHistoryAdapter(Activity a, ArrayList __items) {
        activity = a;
        items = __items;
    }

	/**
	 * Drops the activity reference; getView inflates new rows from this activity.
	 */
	public void Destroy() {
		activity = null;
	}

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position>-1 && position<items.size())
            return items.get(position);
        return null;
    }

    public long getItemId(int position) {
        // The item id is simply its position.
        return position;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
		try {
	        if (convertView == null)
	            vi = LayoutInflater.from(activity).inflate(
	                    R.layout.search_history_item, parent, false);
	        
	        // Items are cast to String; any error while binding is caught and reported, and the
	        // view obtained so far is returned.
	        String item = (String)items.get(position);
	        
	        TextView text = (TextView)vi.findViewById(R.id.text);
	        if (text != null)
				text.setText(item);
				
	        // Необходимо для обработки нажатий
			vi.setTag(item);
		} catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return vi;
    }
}
