/*
 * Feeds a ListView with a community's managers, led by a placeholder row that is not a real
 * manager. displayData rebuilds the whole list from scratch on each call. getView draws the
 * placeholder as a "promote" action with a stock plus icon. It draws every other row as name,
 * translated role, photo and online bullet, and tags the row with its User so click handlers can
 * tell the two kinds apart by role.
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
 * A community's managers with their roles, after a first row (role "add") that adds a manager.
 * Each row's tag is its User.
 */
public class GroupManagersAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Empty until the first displayData, so the list then shows no rows at all; afterwards index 0
     * is always the placeholder.
     */
    private final ArrayList<User> users = new ArrayList<>();

    public GroupManagersAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces rather than appends; with null or an empty list the result is just the single "add"
     * row.
     */
    public void displayData(ArrayList managers) {
        users.clear();
        User add = new User();
        add.role = "add";
        users.add(add);
        if (managers != null)
            users.addAll(managers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return users.get(position).uid;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each call, including the bullet's
        // visibility.
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.user_item, parent, false);
        User user = users.get(position);
        TextView name = view.findViewById(R.id.tv_user_name);
        ImageView photo = view.findViewById(R.id.img_user_photo);
        if ("add".equals(user.role)) {
            name.setText(R.string.label_promote_to_manager);
            photo.setImageResource(android.R.drawable.ic_input_add);
        } else {
            name.setText(user.first_name + " " + user.last_name + getRole(user.role));
            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, photo, true, 90, Helper.getAvaStubId(), true);
        }
        // online may be null; Boolean.TRUE.equals treats null as offline instead of failing on
        // unboxing.
        view.findViewById(R.id.bullet).setVisibility(Boolean.TRUE.equals(user.online) ? View.VISIBLE : View.GONE);
        view.setTag(user);
        return view;
    }

    private String getRole(String role) {
        // Unknown or null roles map to 0 and get no suffix; for example "editor" yields " (" + the
        // role_editor text + ")".
        int id = "creator".equals(role) ? R.string.label_creator : "administrator".equals(role) ? R.string.role_administrator
                : "editor".equals(role) ? R.string.role_editor : "moderator".equals(role) ? R.string.role_moderator : 0;
        return id != 0 ? " (" + activity.getString(id) + ")" : "";
    }
}
