/*
 * Binds rows of a group cursor to group_item views, showing the name, avatar, a type label, an
 * event start date, an optional member count and a selection marker. The constructor used picks
 * the mode: one supplies a set of selected group ids and leaves member counts off, while the other
 * turns member counts on and leaves the selection set null. Optional columns are looked up by name
 * and skipped when the cursor lacks them, so cursors of differing shape can be bound.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import su.ynd.kate81.R;

public class GroupsAdapter extends CursorAdapter{
	public GroupsAdapter(Activity context, Cursor cur, HashSet selectedGroups) {
		// false turns off auto-requery, so the adapter does not reload the cursor on its own when
		// the data changes.
		super(context, cur, false);
        this.selectedGroups = selectedGroups;
	}
    public GroupsAdapter(Activity context, Cursor cur, boolean isShowMembers) {
        super(context, cur, false);
        this.isShowMembers = isShowMembers;
    }

    /**
     * Must hold Long ids to match, since the row's _id is boxed as a Long for contains; null means
     * no row shows the marker.
     */
    private HashSet selectedGroups;
    private boolean isShowMembers = false;

	@Override
	@SuppressLint("SetTextI18n")
	public void bindView(View view, Context context, Cursor cur) {
		TextView name = (TextView) view.findViewById(R.id.tv_group_name);
		name.setText(cur.getString(cur.getColumnIndex("name")));
		String url=cur.getString(cur.getColumnIndex("photo_medium"));
		ImageView avatarImageView=(ImageView) view.findViewById(R.id.img_group_photo);
		KApplication.getImageLoader().DisplayImage(url, avatarImageView, true, 90, Helper.getAvaStubId(), true);
		
		TextView groupType = (TextView) view.findViewById(R.id.tv_group_type);
		TextView startDate = (TextView) view.findViewById(R.id.tv_start_date);

        // Hidden on every bind because a recycled view may still show the date from an earlier
        // event row.
        startDate.setVisibility(View.GONE);

        int idx_type = cur.getColumnIndex("type");
        // getColumnIndex returns -1 for a missing column; without a type column the type label
        // keeps whatever text it already had.
        if(idx_type != -1){
            Integer type = cur.getInt(idx_type);
            // Stays null when the cursor has no is_closed column, and that null is passed on to
            // the label helper.
            Integer isClosed = null;
            idx_type = cur.getColumnIndex("is_closed");
            if(idx_type != -1){
                isClosed = cur.getInt(idx_type);
            }
            groupType.setText(GroupActivity.getStringTypeGroup((Activity)context, type, isClosed));
            // Type 2 rows may show a start date, but only when the column exists and holds a value
            // above 0; for example, 0 keeps the date hidden.
            if (type != null && type == 2){
                Long start_date = null;
                idx_type = cur.getColumnIndex("start_date");
                if(idx_type != -1){
                    start_date = cur.getLong(idx_type);
                }
                if (start_date != null && start_date > 0){
                    startDate.setVisibility(View.VISIBLE);
                    startDate.setText(Helper.getStringDate(start_date, context));
                }
            }
        }
        if (isShowMembers){
            TextView members_count = (TextView) view.findViewById(R.id.tv_members_count);

            int idx = cur.getColumnIndex("members_count");
            // -1 marks a missing column, so the line is hidden rather than showing a made-up
            // count; with 120 members it reads the members title followed by " 120".
            int members = -1;
            if(idx != -1){
                members = cur.getInt(idx);
            }

            if(members != -1){
                members_count.setVisibility(View.VISIBLE);
                members_count.setText(context.getString(R.string.title_group_members) + " " + members);
            }else {
                members_count.setVisibility(View.GONE);
            }
        }
        long groupId = cur.getLong(cur.getColumnIndex("_id"));
        View vSelect = view.findViewById(R.id.fl_select);
        // Set on every bind so a recycled row drops the marker of the group it showed before.
        vSelect.setVisibility(selectedGroups != null && selectedGroups.contains(groupId) ? View.VISIBLE : View.GONE);
	}

	@Override
	public View newView(Context context, Cursor arg1, ViewGroup arg2) {
        return LayoutInflater.from(context).inflate(R.layout.group_item, arg2, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Any binding error is reported first and then rethrown wrapped in a RuntimeException,
            // so the list still fails.
            return super.getView(position, convertView, parent);
        }catch (Throwable ex){
            Helper.reportError(ex);
            throw new RuntimeException(ex);
        }
    }
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
