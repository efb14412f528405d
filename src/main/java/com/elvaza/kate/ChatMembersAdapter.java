/*
 * Lists the members of one chat as rows with name, photo and an online dot, and lets a long press
 * remove a member from the chat. getView binds each row, stores the member id in the row tag and
 * attaches one shared long-click listener to the list. That listener reads the id back from the
 * tag and asks for confirmation. remove then calls the session on a worker thread; on success it
 * deletes the member from the local database and then, on the UI thread, from the member list that
 * backs the adapter.
 */
package com.elvaza.kate;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.ChatMember;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Members of a chat in EditChatActivity. The row tag is the member id, negative for a community.
 * A long tap offers to remove the member from the chat.
 */
public class ChatMembersAdapter extends BaseAdapter {
	private ArrayList<ChatMember> members;
	private EditChatActivity activity;
	private final long chat_id;

	public ChatMembersAdapter(ArrayList<ChatMember> members, EditChatActivity activity, long chat_id) {
		this.members = members;
		this.activity = activity;
		this.chat_id = chat_id;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(activity).inflate(R.layout.user_item, parent, false);
		ChatMember m = members.get(position);
		// A row holds either a user or a community, so when m.user is null m.group must be set; a
		// community with gid 25 gets id -25.
		long id = m.user != null ? m.user.uid : -m.group.gid;
		String name = m.user != null ? m.user.first_name + " " + m.user.last_name : m.group.name;
		String photo = m.user != null ? m.user.photo_medium_rec : m.group.photo_medium;
		view.setTag(id);
		((TextView) view.findViewById(R.id.tv_user_name)).setText(name);
		KApplication.getImageLoader().DisplayImage(photo, (ImageView) view.findViewById(R.id.img_user_photo), true, 90, Helper.getAvaStubId(), true);
		view.findViewById(R.id.bullet).setVisibility(m.user != null && Boolean.TRUE.equals(m.user.online) ? View.VISIBLE : View.GONE);
		// A long-click listener on the row itself would swallow the list's item clicks.
		((AdapterView<?>) parent).setOnItemLongClickListener(longClickListener);
		return view;
	}

	/**
	 * position selects the ChatMember to drop from the list on success, while the id sent to the
	 * server comes from the row tag set in getView.
	 */
	private final AdapterView.OnItemLongClickListener longClickListener = (parent, view, position, row_id) -> {
		final ChatMember m = members.get(position);
		final long id = (Long) view.getTag();
		new AlertDialog.Builder(activity).setMessage(R.string.label_confirm_delete).setPositiveButton(R.string.yes, (d, w) -> remove(m, id))
				.setNegativeButton(R.string.no, null).show();
		return true;
	};

	private void remove(final ChatMember m, final long id) {
		// The server call runs on a new thread; the session is picked by the activity's group_id
		// extra, 0 when the extra is absent.
		new Thread() {
			@Override
			public void run() {
				KApplication.getSession(activity.getIntent().getLongExtra("com.elvaza.kate.group_id", 0)).removeUserFromChat(chat_id, id, new Callback(activity) {
					@Override
					public void ready(Object result) {
						// This callback does not run on the UI thread, so the database row is
						// removed here, but the list change and notifyDataSetChanged are posted to
						// the UI thread, where the adapter's data must change.
						KApplication.db.deleteChatMember(chat_id, id);
						activity.runOnUiThread(() -> {
							members.remove(m);
							notifyDataSetChanged();
						});
					}
				}, activity);
			}
		}.start();
	}
}
