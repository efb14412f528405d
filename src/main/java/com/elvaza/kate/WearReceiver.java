package com.elvaza.kate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.elvaza.kate.notifications.MessagesNotification;

/**
 * Actions of the message notification: "reply" queues the typed text to the thread, "read" marks
 * the thread read. Both remove the notification.
 */
public class WearReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (KApplication.session == null)
			return;
		final long chat_id = intent.getLongExtra("chat_id", 0);
		final long from_id = intent.getLongExtra("from_id", 0);
		final long thread_id = ThreadIdHelper.makeThreadId(chat_id, from_id);
		if ("reply".equals(intent.getAction())) {
			Bundle results = RemoteInput.getResultsFromIntent(intent);
			CharSequence text = results == null ? null : results.getCharSequence("extra_voice_reply");
			if (TextUtils.isEmpty(text))
				return;
			// The same queue key as MessageThreadFragment, so an open thread shows the reply.
			MessageSendQueueManager.getQueue(from_id != 0 ? -from_id : chat_id, 0).add(text.toString(), from_id, chat_id, null, null, null, 0);
		} else if ("read".equals(intent.getAction())) {
			final PendingResult pending = goAsync();
			new Thread() {
				@Override
				public void run() {
					try {
						KApplication.session.markAsRead(ThreadIdHelper.apiPeerId(from_id, chat_id), null, null, null);
						KApplication.db.setUnreadCountInChat(thread_id, Long.parseLong(KApplication.session.getMid()), 0, 0);
						KApplication.newMessageCounter.decrease(1);
						KApplication.longPoll.sendMessagesBroadcast();
					} catch (Throwable e) {
						Helper.reportError(e);
					} finally {
						pending.finish();
					}
				}
			}.start();
		}
		MessagesNotification.cancel(context, thread_id);
	}
}
