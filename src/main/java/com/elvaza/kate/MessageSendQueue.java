package com.elvaza.kate;

import android.app.Activity;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.session.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Outgoing messages of one thread, sent one at a time in the order added. A failed message stays
 * in the list as ERROR and holds back the ones after it until it is retried or deleted. Every
 * change is announced with the new_messages broadcast, so open lists redraw.
 */
public class MessageSendQueue {

	public static class MessageData {
		public enum State {QUEUE, SENDING, ERROR}

		public State state = State.QUEUE;
		/** What the thread shows for the message until it is sent. */
		public Message message = new Message();
		String text;
		long uid;
		long chat_id;
		ArrayList attachments;
		ArrayList attachments_objects;
		Integer sticker_id;
		long group_id;
		ArrayList forward_messages;
		String payload;
	}

	public WeakReference<Activity> activity = new WeakReference<>(null);
	public Session session;
	public final ArrayList<MessageData> messages = new ArrayList<>();
	private boolean running = false;

	public MessageSendQueue(Session session) {
		this.session = session;
	}

	public void add(String text, long uid, long chat_id, ArrayList attachments, ArrayList attachments_objects, Integer sticker_id, long group_id) {
		add(text, uid, chat_id, attachments, attachments_objects, sticker_id, group_id, null, null);
	}

	public void add(String text, long uid, long chat_id, ArrayList attachments, ArrayList attachments_objects, Integer sticker_id, long group_id,
			ArrayList forward_messages, String payload) {
		MessageData d = new MessageData();
		d.text = text;
		d.uid = uid;
		d.chat_id = chat_id;
		d.attachments = attachments == null ? null : new ArrayList(attachments);
		d.attachments_objects = attachments_objects == null ? null : new ArrayList(attachments_objects);
		d.sticker_id = sticker_id;
		d.group_id = group_id;
		d.forward_messages = forward_messages == null ? null : new ArrayList(forward_messages);
		d.payload = payload;
		d.message.body = text;
		d.message.uid = uid;
		d.message.chat_id = chat_id != 0 ? chat_id : null;
		d.message.is_out = true;
		d.message.date = System.currentTimeMillis() / 1000;
		synchronized (this) {
			messages.add(d);
		}
		KApplication.longPoll.sendMessagesBroadcast();
		startIfRequired();
	}

	/** A message being sent right now is not removed. */
	public void delete(int position) {
		synchronized (this) {
			if (position < 0 || position >= messages.size() || messages.get(position).state == MessageData.State.SENDING)
				return;
			messages.remove(position);
		}
		KApplication.longPoll.sendMessagesBroadcast();
		startIfRequired();
	}

	public void retry(int position) {
		synchronized (this) {
			if (position < 0 || position >= messages.size() || messages.get(position).state != MessageData.State.ERROR)
				return;
			messages.get(position).state = MessageData.State.QUEUE;
		}
		startIfRequired();
	}

	private void startIfRequired() {
		synchronized (this) {
			if (running)
				return;
			running = true;
		}
		new Thread("Kate.MessageSendQueue") {
			@Override
			public void run() {
				sendAll();
			}
		}.start();
	}

	private void sendAll() {
		while (true) {
			MessageData d;
			synchronized (this) {
				// The first message that is not sent yet goes next. An ERROR one stops the queue.
				d = messages.isEmpty() ? null : messages.get(0);
				if (d == null || d.state != MessageData.State.QUEUE) {
					running = false;
					return;
				}
				d.state = MessageData.State.SENDING;
			}
			KApplication.longPoll.sendMessagesBroadcast();
			boolean sent = false;
			try {
				sent = new MessageSender(activity.get(), d.text, d.uid, d.chat_id, null, null, d.attachments, d.attachments_objects, d.forward_messages,
						d.sticker_id, d.group_id, d.payload).send(session);
			} catch (Throwable e) {
				Helper.reportError(e);
			}
			synchronized (this) {
				if (sent)
					messages.remove(d);
				else
					d.state = MessageData.State.ERROR;
			}
			KApplication.longPoll.sendMessagesBroadcast();
		}
	}
}
