/*
 * Backs a list view with FriendsList entries, drawing each as a name next to a fixed group icon.
 * setData replaces the contents with the elements of the given list and notifies the view. Each
 * row uses the entry's lid both as its item id and as its view tag.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.FriendsList;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class FriendsListsAdapter extends BaseAdapter {

    /**
     * Untyped list; getItemId and getView cast its elements to FriendsList, so any other element
     * type fails with a ClassCastException there.
     */
    private ArrayList mLists = new ArrayList();
    private Activity mActivity;

    public FriendsListsAdapter(ArrayList lists, Activity activity) {
        super();

        mActivity = activity;

        setData(lists);
    }

    /**
     * A null list just empties the adapter; either way observers are notified.
     */
    public void setData(ArrayList lists) {
        mLists.clear();
        if (lists != null)
            mLists.addAll(lists);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null here and -1 from getItemId; negative positions
        // are not checked.
        if(position < mLists.size())
            return mLists.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        if(position < mLists.size())
            return ((FriendsList)mLists.get(position)).lid;
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.user_item, parent, false);
        }

        TextView tv_user_name = (TextView ) convertView.findViewById(R.id.tv_user_name);
        FriendsList user = (FriendsList) getItem(position);
        ImageView imgUserPhoto = (ImageView) convertView.findViewById(R.id.img_user_photo);
        // Rows are recycled, so a null item clears the name, tag and icon to keep data from an
        // earlier row from showing; resource 0 removes the image.
        if (user != null) {
            tv_user_name.setText(user.name);
            convertView.setTag(user.lid);
            imgUserPhoto.setImageResource(R.drawable.ic_chat_multi);
        }
        else {
            tv_user_name.setText("");
            convertView.setTag(null);
            imgUserPhoto.setImageResource(0);
        }

        return convertView;
    }
}
