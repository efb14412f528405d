/*
 * Holds an append-only list of communities the user is invited to, filled page by page through
 * addData. getView shows each community's name, photo and type text. It also looks up the inviting
 * user in the local database on every bind, showing "invited by" only when that user is found.
 * Destroy empties the list and drops the activity.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Communities the user is invited to, with who invited. Each row's tag is its Group.
 */
public class GroupsInvitesAdapter extends BaseAdapter {
    private Activity activity;
    private final ArrayList<Group> groups = new ArrayList<>();

    public GroupsInvitesAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Appends to what is already shown; null adds nothing but still notifies.
     */
    public void addData(ArrayList data) {
        if (data != null)
            groups.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Must be the last call on the adapter, since getView needs the activity.
     */
    public void Destroy() {
        groups.clear();
        activity = null;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return groups.get(position).gid;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.group_item, parent, false);
        Group group = groups.get(position);
        ((TextView) view.findViewById(R.id.tv_group_name)).setText(group.name);
        KApplication.getImageLoader().DisplayImage(group.photo_medium, (ImageView) view.findViewById(R.id.img_group_photo), true, 90, Helper.getAvaStubId(), true);
        ((TextView) view.findViewById(R.id.tv_group_type)).setText(GroupActivity.getStringTypeGroup(activity, group.type, group.is_closed));
        // Runs a database read on every bind; if invited_by is null or the user is not stored, the
        // invited line is hidden.
        User inviter = group.invited_by != null ? KApplication.db.fetchUser(group.invited_by) : null;
        TextView invited = view.findViewById(R.id.tv_start_date);
        invited.setVisibility(inviter != null ? View.VISIBLE : View.GONE);
        if (inviter != null)
            invited.setText(activity.getString(R.string.invited_by) + " " + inviter.first_name + " " + inviter.last_name);
        // Hidden on every bind because recycled group_item rows may still show them from
        // elsewhere.
        view.findViewById(R.id.tv_members_count).setVisibility(View.GONE);
        view.findViewById(R.id.fl_select).setVisibility(View.GONE);
        view.setTag(group);
        return view;
    }
}
