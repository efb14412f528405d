/*
 * Lists users from a list of ids, looking each one up in the local database as its row is drawn,
 * so no user objects are kept here. When a user is not stored, the row falls back to the numeric
 * id as its name, the stub avatar and no online bullet.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.User;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Users by id, with names and photos from the local database. A row's tag is the id as a string
 * and its R.id.name tag the name.
 */
public class FriendsListAdapter extends BaseAdapter {
    /**
     * Kept by reference, so changes the owner makes to this list show after notifyDataSetChanged.
     */
    private final ArrayList<Long> ids;
    private final Activity activity;

    public FriendsListAdapter(ArrayList<Long> ids, Activity activity) {
        this.ids = ids;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id doubles as the row id.
        return ids.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row. Every field below is set again, so nothing from the previous user
        // remains.
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.user_item, parent, false);
        long id = ids.get(position);
        // One database read for every row drawn.
        User user = KApplication.db.fetchUser(id);
        String name = user != null ? user.first_name + " " + user.last_name : String.valueOf(id);
        ((TextView) view.findViewById(R.id.tv_user_name)).setText(name);
        KApplication.getImageLoader().DisplayImage(user != null ? user.photo_medium_rec : null, (ImageView) view.findViewById(R.id.img_user_photo), true, 90, Helper.getAvaStubId(), true);
        // The bullet shows only when online is exactly Boolean.TRUE; null counts as offline.
        view.findViewById(R.id.bullet).setVisibility(user != null && Boolean.TRUE.equals(user.online) ? View.VISIBLE : View.GONE);
        // Both tags are set so a click handler can read the id string and the shown name without
        // another lookup.
        view.setTag(String.valueOf(id));
        view.setTag(R.id.name, name);
        return view;
    }
}
