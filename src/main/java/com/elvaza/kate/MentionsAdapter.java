/*
 * Binds chat members to user_item rows for the mention picker and reports a tapped member to a
 * listener. The listener and the activity are held weakly, and each row's click handler looks the
 * listener up again at tap time.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.ChatMember;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

/** Chat members offered under the message box while an @mention is typed. A tap picks one. */
public class MentionsAdapter extends BaseAdapter {

	public interface MentionSelectedListener {
		void OnMentionSelected(ChatMember m);
	}

	/**
	 * If the listener has been collected, taps are ignored.
	 */
	private final WeakReference<MentionSelectedListener> listener;
	private final WeakReference<Activity> activity;
	/**
	 * Each element must be a ChatMember, since getView casts without a check.
	 */
	public ArrayList members;

	public MentionsAdapter(WeakReference<MentionSelectedListener> listener, WeakReference<Activity> activity, ArrayList members) {
		this.listener = listener;
		this.activity = activity;
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is rebound in full below, so no stale field survives.
		if (view == null)
			view = LayoutInflater.from(activity.get()).inflate(R.layout.user_item, parent, false);
		final ChatMember m = (ChatMember) members.get(position);
		// A member without a user is taken to be a group, for example a user gives "first last"
		// and a group its name.
		String name = m.user != null ? m.user.first_name + " " + m.user.last_name : m.group.name;
		String photo = m.user != null ? m.user.photo_medium_rec : m.group.photo_medium;
		((TextView) view.findViewById(R.id.tv_user_name)).setText(name);
		KApplication.getImageLoader().DisplayImage(photo, (ImageView) view.findViewById(R.id.img_user_photo), true, 90, Helper.getAvaStubId(), true);
		// online is a Boolean, so a null value counts as offline.
		view.findViewById(R.id.bullet).setVisibility(m.user != null && Boolean.TRUE.equals(m.user.online) ? View.VISIBLE : View.GONE);
		// Rebound on every call so a recycled row reports the member now shown.
		view.setOnClickListener(v -> {
			MentionSelectedListener l = listener.get();
			if (l != null)
				l.OnMentionSelected(m);
		});
		return view;
	}
}
