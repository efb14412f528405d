/*
 * Takes an invite link from the launching intent and asks the session for a preview of the chat it
 * points to. If the preview carries a local_id, it opens that chat at once; otherwise it shows the
 * chat's title and up to four member photos. Pressing the add button joins by the same link, makes
 * sure the chat exists in the local database and opens it. Both session calls run on new threads
 * and report back through the two Callback fields, so "link" must be set in onCreate before either
 * starts.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.ChatPreview;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class ChatInviteActivity extends BaseActivity {
	String link;

	/**
	 * A non-null local_id means the chat is already known locally, so it is opened and this screen
	 * closes. Otherwise the preview is drawn through runOnUiThread, because ready can be delivered
	 * off the UI thread.
	 */
	private Callback preview_callback = new Callback(this) {

		@Override
		public void ready(Object object) {
			ChatPreview preview = (ChatPreview)object;
			Long local_id = preview.local_id;
			if(local_id != null){
                openChat(local_id);
				finish();
			} else {
				runOnUiThread(() -> displayData(preview));
            }
		}

		@Override
		public void error(Throwable exception) {
			// The base error handling runs first, then the screen closes because there is no
			// preview to show.
			super.error(exception);
			finish();
		}
	};

	private Callback join_callback = new Callback(this) {
		@Override
		public void ready(Object object) {
			// The join result is the chat id as a boxed Long. The thread row for that id is
			// ensured with the current user's id before the chat opens.
			long chat_id = (long)object;
			finish();
			long mymid = Long.parseLong(KApplication.session.getMid());
			KApplication.db.ensureChatExists(ThreadIdHelper.makeThreadId(chat_id, 0), mymid, 0);
			openChat(chat_id);
		}
	};

	/**
	 * Shows the progress bar, runs the join on a worker thread and hides the bar once
	 * messagesJoinChatByInviteLink returns.
	 */
	View.OnClickListener listener = view -> {
        showProgressBar(true);
        new Thread(() -> {
            KApplication.session.messagesJoinChatByInviteLink(link, join_callback, ChatInviteActivity.this);
            showProgressBar(false);
        }).start();
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_invite);
		setHeaderTitle(R.string.chat_invite);
		Intent intent = getIntent();
		link = intent.getStringExtra("link");
		refreshInThread();
		Button btn_add = (Button)findViewById(R.id.btn_add);
		btn_add.setOnClickListener(listener);
	}

	private void refreshInThread() {
        showProgressBar(true);
        new Thread(() -> {
            KApplication.session.messagesGetChatPreview(link, preview_callback, ChatInviteActivity.this);
            showProgressBar(false);
        }).start();
    }

	private void displayData(ChatPreview preview) {
		((TextView)findViewById(R.id.title)).setText(preview.title);
		ArrayList<String> avas = getChatAvas(preview);
		KApplication.getImageLoader().DisplayMultiImage(avas, (ImageView)findViewById(R.id.ava), 80, 80, Helper.getSquareStubId());
	}

	/**
	 * Collects non-empty photo_medium_rec values in profile order and stops at four. For example,
	 * photos A, "", B, C, D, E give A, B, C, D; profiles with no photos give an empty list.
	 */
	private ArrayList<String> getChatAvas(ChatPreview preview) {
		ArrayList<String> result = new ArrayList<>();

		for (User u : (ArrayList<User>) preview.profiles) {
			if(TextUtils.isEmpty(u.photo_medium_rec))
				continue;
			result.add(u.photo_medium_rec);
			if(result.size()>=4)
				break;
		}
		return result;
	}

	private void openChat(long chat_id){
        Intent intent = new Intent();
        intent.setClass(ChatInviteActivity.this, MessageThreadActivity.class);
        // The chat id travels under the "com.elvaza.kate.chat_id" extra as a long.
        intent.putExtra("com.elvaza.kate.chat_id", chat_id);
        startActivity(intent);
    }
}
