package com.elvaza.kate;

import android.app.IntentService;
import android.content.Intent;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.util.ArrayList;

/**
 * Shows a pushed message whose sender the push did not carry: the message is fetched by id to
 * learn the sender and stored, then the notification and the popup are shown.
 */
public class MessageNotificationService extends IntentService {
	public MessageNotificationService() {
		super("Kate.MessageNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Session session = KApplication.session;
		if (intent == null || session == null)
			return;
		String text = intent.getStringExtra("text");
		Long chat_id = (Long) intent.getSerializableExtra("chat_id");
		ArrayList<Long> ids = new ArrayList<>();
		ids.add(intent.getLongExtra("message_id", 0));
		final ArrayList<Message> found = new ArrayList<>();
		session.getMessagesById(ids, new Callback(null) {
			@Override
			public void ready(Object data) {
				if (data != null)
					found.addAll((ArrayList<Message>) data);
			}
		}, null);
		Long from_id = null;
		if (found.size() > 0) {
			from_id = found.get(0).uid;
			KApplication.db.createOrUpdateMessage(found.get(0), Long.parseLong(session.getMid()), true, 0);
			KApplication.longPoll.sendMessagesBroadcast();
		}
		MessagesNotification.display(getApplicationContext(), text, from_id, chat_id);
		PopupActivity.startPopupActivity(getApplicationContext(), text, from_id, chat_id);
	}
}
