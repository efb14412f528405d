package com.elvaza.kate;

import android.app.Activity;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.util.ArrayList;

/**
 * Sends one message. A "location:lat;lon" entry of the attachments becomes the message's place and
 * the forward_messages entry stands for the forwarded ids, which go separately. Once sent, the
 * message is fetched back and stored, so the thread and the dialog list show it.
 */
public class MessageSender {

	public interface MessageSenderCallback {
		void start();

		void ready();

		void refreshed();

		void error(Throwable e, String message, ArrayList<String> failed_attachments, ArrayList<Object> failed_attachments_objects);
	}

	private final Activity activity;
	private final String text;
	private final Long uid;
	private final long chat_id;
	private final MessageSenderCallback callback;
	private final ArrayList attachments;
	private final ArrayList attachments_objects;
	private final ArrayList forward_messages;
	private final Integer sticker_id;
	private final long group_id;
	private final String payload;
	private Long sent_id;
	private Throwable send_error;

	/** type is the message kind the composer was opened for; sending does not depend on it. */
	public MessageSender(Activity activity, String text, Long uid, long chat_id, String type, MessageSenderCallback callback, ArrayList attachments,
			ArrayList attachments_objects, ArrayList forward_messages, Integer sticker_id, long group_id, String payload) {
		this.activity = activity;
		this.text = text;
		this.uid = uid;
		this.chat_id = chat_id;
		this.callback = callback;
		this.attachments = attachments == null ? new ArrayList() : new ArrayList(attachments);
		this.attachments_objects = attachments_objects == null ? new ArrayList() : new ArrayList(attachments_objects);
		this.forward_messages = forward_messages == null ? new ArrayList() : new ArrayList(forward_messages);
		this.sticker_id = sticker_id;
		this.group_id = group_id;
		this.payload = payload;
	}

	/** Called on the UI thread; the request runs on its own thread. The callback may be null. */
	public void sendMessage(final Session session) {
		if (callback != null)
			callback.start();
		new Thread() {
			@Override
			public void run() {
				send(session);
			}
		}.start();
	}

	/** Blocks until sent and stored. Returns false when the server refused or was not reached. */
	boolean send(Session session) {
		ArrayList ids = new ArrayList();
		String lat = null;
		String lng = null;
		for (Object a : attachments) {
			String s = (String) a;
			if (s.startsWith("location:")) {
				String[] location = Helper.parseLocationString(s);
				lat = location[0];
				lng = location[1];
			} else if (!s.startsWith(NewMessageActivity.FORWARD_MESSAGES_PREFIX))
				ids.add(s);
		}
		session.sendMessage(uid != null && uid != 0 ? uid : null, chat_id, text, lat, lng, ids, forward_messages.isEmpty() ? null : forward_messages,
				sticker_id != null ? sticker_id.toString() : null, payload, null, null, new Callback(activity) {
					@Override
					public void ready(Object result) {
						sent_id = (Long) result;
					}

					@Override
					public void error(Throwable e) {
						super.error(e);
						send_error = e;
					}
				}, activity);
		if (sent_id == null) {
			Throwable e = send_error != null ? send_error : new Exception("no message id");
			post(() -> callback.error(e, e.getMessage(), new ArrayList<String>(attachments), new ArrayList<Object>(attachments_objects)));
			return false;
		}
		post(() -> callback.ready());
		ArrayList<Long> sent = new ArrayList<>();
		sent.add(sent_id);
		session.getMessagesById(sent, new Callback(null) {
			@Override
			public void ready(Object result) {
				KApplication.db.createOrUpdateMessages((ArrayList<Message>) result, Long.parseLong(session.getMid()), true, group_id);
			}
		}, null);
		KApplication.longPoll.sendMessagesBroadcast();
		post(() -> callback.refreshed());
		return true;
	}

	private void post(Runnable r) {
		if (callback == null)
			return;
		if (activity != null)
			activity.runOnUiThread(r);
		else
			r.run();
	}
}
