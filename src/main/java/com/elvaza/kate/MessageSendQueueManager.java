package com.elvaza.kate;

import java.util.HashMap;

public abstract class MessageSendQueueManager {

	/**
	 * One queue per peer, account and chat, for example key "5_12_0" for uid 5, account 12, no
	 * chat.
	 */
	private static HashMap<String, MessageSendQueue> map = new HashMap<>();

	public static MessageSendQueue getQueue(long uid, long chat_id) {
		String key = uid + "_" + KApplication.session.getMid() + "_" + chat_id;
		final MessageSendQueue queue;
		if (map.containsKey(key))
			queue = map.get(key);
		else {
			queue = new MessageSendQueue(KApplication.getSession(chat_id));
			map.put(key, queue);
		}
		// A new sign-in of the same account replaces its session; queued replies go with the current one.
		queue.session = KApplication.getSession(chat_id);
		return queue;
	}

}
