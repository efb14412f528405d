package com.elvaza.kate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;

import java.util.ArrayList;

/**
 * Messages of a thread. Inside MessageThreadFragment the messages still in its send queue are
 * shown too: after the stored ones in reverse order, before them (newest first) otherwise.
 */
public class MessageAdapter extends BaseAdapter {
	private final ArrayList messages;
	public MessageAdapterCore core;
	/** The queue as it was at the last notifyDataSetChanged, so the count only changes then. */
	private ArrayList<MessageSendQueue.MessageData> queued = new ArrayList<>();

	public MessageAdapter(ArrayList messages, BaseActivity activity, User me, boolean is_chat) {
		this.messages = messages;
		core = new MessageAdapterCore(activity, me, is_chat);
	}

	public void setSelectedMessages(ArrayList selected) {
		core.selected = selected;
	}

	@Override
	public void notifyDataSetChanged() {
		MessageSendQueue queue = core.fragment != null ? core.fragment.queue : null;
		if (queue != null)
			synchronized (queue) {
				queued = new ArrayList<>(queue.messages);
			}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size() + queued.size();
	}

	/** The queued entry at this position, or null for a stored message. */
	private MessageSendQueue.MessageData getQueued(int position) {
		if (core.fragment != null && core.fragment.reverse_sort_order)
			return position >= messages.size() ? queued.get(position - messages.size()) : null;
		return position < queued.size() ? queued.get(queued.size() - 1 - position) : null;
	}

	@Override
	public Object getItem(int position) {
		MessageSendQueue.MessageData d = getQueued(position);
		if (d != null)
			return d.message;
		boolean queue_first = core.fragment == null || !core.fragment.reverse_sort_order;
		return messages.get(queue_first ? position - queued.size() : position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageSendQueue.MessageData d = getQueued(position);
		return core.getView((Message) getItem(position), d != null ? d.state : null, convertView, parent);
	}

	public void destroy() {
		core.destroy();
	}
}
