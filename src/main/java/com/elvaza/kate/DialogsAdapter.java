/*
 * Binds each dialog row from the cursor: name, avatar, time, last message text or action,
 * attachment kinds, unread count and highlighting. The thread id in the "chat_id" column is split
 * by ThreadIdHelper into a user id and a chat id, and a positive chat id marks a group chat. The
 * typing list and the selected set are shared with the caller and read at bind time, so their
 * changes appear when rows are bound again. Destroy drops the activity reference.
 */
package com.elvaza.kate;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import su.ynd.kate81.R;

/**
 * The dialog list over DataHelper.fetchDialogs: one row per thread with its last message. The row
 * tag is the user id and the R.id.btn_add tag the thread id. With show_checks each row has a check
 * box that puts its thread id into the selected set.
 */
public class DialogsAdapter extends CursorAdapter {
	private BaseActivity activity;
	public User me;
	private final ArrayList<MessagesFragment.TypingInfo> typing_users;
	/**
	 * Holds boxed Long thread ids: bindView and the check box listener add, remove and look up the
	 * same long values.
	 */
	private final HashSet selected;
	public boolean show_checks = false;
	/**
	 * This thread is highlighted like an unread or checked one.
	 */
	public long selected_thread_id = 0;

	public static class ViewHolderDialogs {
		public TextView name, ago, messageBody, attachmentsText, unreadCount;
		public ImageView photo, photoMe;
		public View bullet;
		public LinearLayout layoutTextMe;
		public CheckBox check;
	}

	public DialogsAdapter(BaseActivity activity, Cursor cursor, User me, ArrayList<MessagesFragment.TypingInfo> typing_users, HashSet selected) {
		// Passing false turns off automatic requery; the cursor is replaced by its owner.
		super(activity, cursor, false);
		this.activity = activity;
		this.me = me;
		this.typing_users = typing_users;
		this.selected = selected;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.dialogs_item, parent, false);
		ViewHolderDialogs h = new ViewHolderDialogs();
		h.name = (TextView) v.findViewById(R.id.tv_message_name);
		h.ago = (TextView) v.findViewById(R.id.tv_message_ago);
		h.messageBody = (TextView) v.findViewById(R.id.tv_message_body);
		h.attachmentsText = (TextView) v.findViewById(R.id.tv_message_attachment);
		h.unreadCount = (TextView) v.findViewById(R.id.tv_unread_count);
		h.photo = (ImageView) v.findViewById(R.id.img_message_photo);
		h.photoMe = (ImageView) v.findViewById(R.id.me_photo);
		h.bullet = v.findViewById(R.id.bullet);
		h.layoutTextMe = (LinearLayout) v.findViewById(R.id.me_text);
		h.check = (CheckBox) v.findViewById(R.id.cb_selected);
		// The plain tag holds the user id, so the holder goes under a key.
		v.setTag(R.id.me_text, h);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolderDialogs h = (ViewHolderDialogs) view.getTag(R.id.me_text);
		// The "chat_id" column holds the thread id, which encodes either a user or a chat.
		final long thread_id = cursor.getLong(cursor.getColumnIndex("chat_id"));
		long user_id = ThreadIdHelper.getUserId(thread_id);
		long chat_id = ThreadIdHelper.getChatId(thread_id);
		view.setTag(user_id);
		view.setTag(R.id.btn_add, thread_id);
		boolean is_out = cursor.getLong(cursor.getColumnIndex("is_out")) == 1;
		boolean read = cursor.getLong(cursor.getColumnIndex("read_state")) == 1;

		// Group chats show their title and photo, or a collage of member avatars when no photo is
		// stored, and never the online dot.
		if (chat_id > 0) {
			h.name.setText(cursor.getString(cursor.getColumnIndex("chat_title")));
			String chat_photo = cursor.getString(cursor.getColumnIndex("chat_photo_100"));
			if (!TextUtils.isEmpty(chat_photo))
				KApplication.getImageLoader().DisplayImage(chat_photo, h.photo, true, 80, Helper.getAvaStubId(), true);
			else
				KApplication.getImageLoader().DisplayMultiImage(KApplication.db.fetchChatAvatars(chat_id), h.photo, 80, 80, Helper.getSquareStubId());
			h.bullet.setVisibility(View.GONE);
		} else {
			// A virtual user id stands for a community, whose stored name and photo take
			// precedence over the cursor's user columns.
			Group group = User.isVirtualUser(user_id) ? KApplication.db.fetchGroup(User.virtualUserIdToGroupId(user_id)) : null;
			h.name.setText(getDisplayName(cursor, group));
			String photo = group != null ? group.photo_medium : cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
			KApplication.getImageLoader().DisplayImage(photo, h.photo, true, 80, Helper.getAvaStubId(), true);
			// The online dot shows only for a real user whose online column is 1.
			h.bullet.setVisibility(group == null && cursor.getLong(cursor.getColumnIndex("online")) == 1 ? View.VISIBLE : View.GONE);
		}
		h.ago.setText(Helper.getAgo(activity, cursor.getLong(cursor.getColumnIndex("date"))));

		// An empty body falls back to the action text, and a null action text to an empty string,
		// so the smile helper is never given null.
		String body = cursor.getString(cursor.getColumnIndex("body"));
		if (TextUtils.isEmpty(body))
			body = cursor.getString(cursor.getColumnIndex("action_text"));
		if (body == null)
			body = "";
		// While someone in this dialog is typing, the typing label replaces the last message text.
		h.messageBody.setText(isTyping(user_id, chat_id) ? activity.getText(R.string.typing) : SmileHelper.getSmiledText(KApplication.current, body));

		String attachments = "";
		// Attachments are decoded only when the row says it has them and the current user is
		// known, since decoding takes the user's id.
		if (cursor.getLong(cursor.getColumnIndex("have_attachments")) == 1 && me != null)
			attachments = getAttachmnetsText(activity, DataHelper.deserializeAttachments(cursor.getBlob(cursor.getColumnIndex("attachments")), me.uid));
		h.attachmentsText.setText(attachments);
		h.attachmentsText.setVisibility(attachments.length() > 0 ? View.VISIBLE : View.GONE);

		int unread = cursor.getInt(cursor.getColumnIndex("unread_count"));
		// The unread count is shown only when the last message is incoming; an outgoing last
		// message leaves the counter empty.
		h.unreadCount.setText(unread > 0 && !is_out ? Integer.toString(unread) : "");

		if (is_out && me != null) {
			h.photoMe.setVisibility(View.VISIBLE);
			KApplication.getImageLoader().DisplayImage(me.photo_medium_rec, h.photoMe, true, 80, Helper.getAvaStubId(), true);
		} else
			h.photoMe.setVisibility(View.GONE);
		// An outgoing message the other side has not read yet highlights only its text.
		h.layoutTextMe.setBackgroundResource(MessageAdapterCore.getBgByTheme(is_out && !read));
		// A row is highlighted when its last incoming message is unread, when it is checked, or
		// when it is the selected thread.
		boolean highlighted = (!is_out && !read) || selected.contains(thread_id) || thread_id == selected_thread_id;
		view.setBackgroundResource(MessageAdapterCore.getBgByTheme(highlighted));

		h.check.setVisibility(show_checks ? View.VISIBLE : View.GONE);
		// Recycled rows keep the previous row's listener, so it is removed before setChecked;
		// otherwise setting the state would add or remove the previous row's thread id.
		h.check.setOnCheckedChangeListener(null);
		h.check.setChecked(selected.contains(thread_id));
		h.check.setOnCheckedChangeListener((button, checked) -> {
			if (checked)
				selected.add(thread_id);
			else
				selected.remove(thread_id);
		});
	}

	private boolean isTyping(long user_id, long chat_id) {
		// Chat rows match typing entries by chat id; personal rows match by user id only among
		// entries with no chat, so typing in a group chat does not mark the private dialog with
		// the same user.
		for (MessagesFragment.TypingInfo t : typing_users)
			if (chat_id > 0 ? t.chat_id == chat_id : t.user_id == user_id && t.chat_id <= 0)
				return true;
		return false;
	}

	/** The community's name in a community dialog (looked up when not given), else the name of the user in the row. */
	public static String getDisplayName(Cursor cursor, Group group) {
		// The user id is taken from the thread id so the community can be looked up when the
		// caller passed none; a null first name with last name "X" gives " X".
		long user_id = ThreadIdHelper.getUserId(cursor.getLong(cursor.getColumnIndex("chat_id")));
		if (group == null && User.isVirtualUser(user_id))
			group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(user_id));
		if (group != null)
			return group.name;
		String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
		String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
		return (first_name != null ? first_name : "") + " " + (last_name != null ? last_name : "");
	}

	/** A one-line list of the attachment kinds, e.g. "Фото, Видео"; empty when there are none. */
	public static String getAttachmnetsText(Context context, ArrayList<Attachment> attachments) {
		// A LinkedHashSet drops repeated kinds and keeps the order of first appearance, so photo,
		// posted_photo and video give two entries; a null list gives an empty string.
		LinkedHashSet<String> kinds = new LinkedHashSet<>();
		if (attachments != null)
			for (Attachment a : attachments)
				kinds.add(getKindName(context, a.type));
		return TextUtils.join(", ", kinds);
	}

	private static String getKindName(Context context, String type) {
		// Each known type maps to a localized label, some types sharing one; an unknown type is
		// shown as its raw name.
		switch (type) {
			case "photo":
			case "posted_photo":
				return context.getString(R.string.label_photo);
			case "video":
				return context.getString(R.string.title_videos_info);
			case "audio":
				return context.getString(R.string.title_audio_info);
			case "doc":
				return context.getString(R.string.str_document);
			case "link":
			case "page":
				return context.getString(R.string.link);
			case "poll":
				return context.getString(R.string.poll);
			case "geo":
				return context.getString(R.string.label_attach_geo);
			case "sticker":
				return context.getString(R.string.sticker);
			case "gift":
				return context.getString(R.string.label_gifts);
			case "wall":
			case "wall_reply":
				return context.getString(R.string.wall_post);
			case "message":
				return context.getString(R.string.forwarded_messages);
			case "note":
				return context.getString(R.string.note);
			case "album":
				return context.getString(R.string.label_album);
			default:
				return type;
		}
	}

	public void Destroy() {
		// Clears the activity reference when the list is torn down.
		activity = null;
	}
}
