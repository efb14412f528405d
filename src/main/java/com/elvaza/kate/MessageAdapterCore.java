/*
 * Fills one message_item view per message for MessageAdapter, which passes the send state of
 * queued messages. The author is resolved as the current user, a community from the group cache,
 * or a user from the user cache. Unread highlighting happens only after setMessageThreadFragment
 * has been called. destroy releases the attachment helper and drops the activity and the fragment.
 */
package com.elvaza.kate;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Builds the row of one message: author, text, attachments and time. Outgoing rows are indented
 * from the left, incoming ones from the right.
 */
public class MessageAdapterCore {
	/**
	 * Not final because destroy sets it to null; no rows can be built after that.
	 */
	BaseActivity activity;
	private final User me;
	private final boolean is_chat;
	public AttachmentsHelper attachmentsHelper;
	/**
	 * Null unless set by setMessageThreadFragment, and then unread rows are never highlighted.
	 */
	MessageThreadFragment fragment;
	/**
	 * Holds message ids, matched against m.mid with equals, so entries must be Long values to
	 * match.
	 */
	ArrayList selected = new ArrayList();
	/**
	 * Each core keeps its own caches.
	 */
	private final UserCache user_cache = new UserCache();
	private final GroupCache group_cache = new GroupCache();

	MessageAdapterCore(BaseActivity activity, User me, boolean is_chat) {
		this.activity = activity;
		this.me = me;
		this.is_chat = is_chat;
		attachmentsHelper = new AttachmentsHelper(activity, false, 0, false, 50, 16, 2);
	}

	public void setMessageThreadFragment(MessageThreadFragment fragment) {
		this.fragment = fragment;
	}

	/** Background of a highlighted (unread or selected) row, and of a plain one. */
	public static int getBgByTheme(boolean highlighted) {
		if (!highlighted)
			return R.drawable.d_empty;
		// Only the highlighted background depends on the theme.
		return ThemeColorsHelper.isLightTheme() ? R.drawable.d_message_bg_for_bubbles : R.drawable.d_wg_ms_item_bg_holo_unread;
	}

	/** state is null for a message that is already sent. */
	View getView(Message m, MessageSendQueue.MessageData.State state, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.message_item, parent, false);
		// An outgoing message is attributed to the current user when it is known, otherwise to
		// m.uid.
		long author = m.is_out && me != null ? me.uid : m.uid;
		String name = "";
		String photo = null;
		// Ids of this kind are looked up as communities; a cache miss leaves the name empty and
		// the photo null.
		if (User.isVirtualUser(author)) {
			Group g = group_cache.get(author);
			if (g != null) {
				name = g.name;
				photo = g.photo_medium;
			}
		} else {
			// The current user is taken directly instead of from the cache.
			User u = me != null && author == me.uid ? me : user_cache.get(author);
			if (u != null) {
				name = u.first_name + " " + u.last_name;
				photo = u.photo_medium_rec;
			}
		}
		TextView tv_name = (TextView) view.findViewById(R.id.tv_message_name);
		tv_name.setText(name);
		// In a dialog the name is shown only on the other side's messages.
		tv_name.setVisibility(is_chat || !m.is_out ? View.VISIBLE : View.GONE);
		KApplication.getImageLoader().DisplayImage(photo, (ImageView) view.findViewById(R.id.img_message_photo), true, 80, Helper.getAvaStubId(), true);

		// The action text is used only when the body is empty and an action text exists, for
		// example body "" and action "x" give "x".
		String body = !TextUtils.isEmpty(m.body) || m.action_text == null ? m.body : m.action_text;
		TextView tv_body = (TextView) view.findViewById(R.id.tv_message_body);
		tv_body.setText(SmileHelper.getSmiledText(KApplication.current, body));
		// An empty or null body hides the text view.
		tv_body.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

		attachmentsHelper.displayAttachments(null, null, null, null, null, m.attachments, activity, (ViewGroup) view.findViewById(R.id.photo_attachments),
				(ViewGroup) view.findViewById(R.id.link_attachments), (ViewGroup) view.findViewById(R.id.audio_attachments),
				(ViewGroup) view.findViewById(R.id.gift_attachments), (ViewGroup) view.findViewById(R.id.fwd_messages));

		// The send state wins over the time: ERROR shows the error text, QUEUE and SENDING show
		// the sending text.
		String time = Helper.getAgo(activity, m.date);
		if (state == MessageSendQueue.MessageData.State.ERROR)
			time = activity.getString(R.string.error);
		else if (state != null)
			time = activity.getString(R.string.message_sending);
		((TextView) view.findViewById(R.id.tv_message_ago)).setText(time);

		// Outgoing rows get 48 dip on the left and 4 on the right, incoming rows the reverse.
		int indent = Helper.getDIP(48);
		view.setPadding(m.is_out ? indent : Helper.getDIP(4), Helper.getDIP(4), m.is_out ? Helper.getDIP(4) : indent, Helper.getDIP(4));
		// Queued messages are never marked unread, whatever their read_state.
		boolean unread = fragment != null && state == null && !m.read_state;
		view.setBackgroundResource(getBgByTheme(unread || selected.contains(m.mid)));

		// Read back by the click handlers: text, message id (empty while queued) and the message.
		view.setTag(R.id.audio, m.body);
		view.setTag(R.id.tv_message_body, state == null ? Long.toString(m.mid) : "");
		view.setTag(R.id.iv_ph_tag_border, m);
		return view;
	}

	void destroy() {
		// Called through MessageAdapter.destroy when the list goes away.
		attachmentsHelper.destroy();
		fragment = null;
		activity = null;
	}
}
