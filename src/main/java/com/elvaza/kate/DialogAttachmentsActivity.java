/*
 * Loads a dialog's messages in pages of PAGE_SIZE on a worker thread, picking one of three Session
 * calls from the extras, and shows them through MessageAdapter. onCreate loads the first page; the
 * scroll listener asks for the next one near the end of the list while state is 0. The callback
 * advances offset, filters the page, then on the UI thread appends the shown messages and sets
 * state. A page that shows nothing but is not the last starts the next load at once, so a long run
 * of messages without attachments keeps paging.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Messages of one dialog (extras user_id, chat_id) that carry attachments, paging back through
 * its history. thread_start lists the dialog from its first message, date the messages up to the
 * end of that day, and important the important messages of all dialogs.
 */
public class DialogAttachmentsActivity extends BaseActivity {
	private static final int PAGE_SIZE = 50;
	private final ArrayList<Message> messages = new ArrayList<>();
	private MessageAdapter adapter;
	private long peer_id;
	private boolean important;
	private boolean thread_start;
	private long date;
	/**
	 * Counts every message received, including ones filtered out, so the next request starts right
	 * after the last fetched message.
	 */
	private int offset = 0;
	/** 0 ready to load, 1 loading, 2 failed, 3 everything loaded. */
	private int state = 0;
	private final ScrollPauser pauser = new ScrollPauser();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forwarded_messages);
		// Without a signed-in session nothing can be loaded, so the screen closes.
		if (KApplication.session == null) {
			finish();
			return;
		}
		long chat_id = getIntent().getLongExtra("chat_id", 0);
		peer_id = ThreadIdHelper.apiPeerId(getIntent().getLongExtra("user_id", 0), chat_id);
		important = getIntent().getBooleanExtra("important", false);
		thread_start = getIntent().getBooleanExtra("thread_start", false);
		date = getIntent().getLongExtra("date", 0);
		setHeaderTitle(important ? R.string.important_messages : thread_start || date != 0 ? R.string.label_menu_messages : R.string.title_attachments);
		User me = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
		adapter = new MessageAdapter(messages, this, me, chat_id > 0);
		ListView list = (ListView) findViewById(R.id.lv_wall_message_list);
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				pauser.scrollStateChanged(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// With total 50, first 40 and visible 8, 48 >= 48 starts a load; the state check
				// stops repeat loads while one runs, after a failure and once everything is
				// loaded.
				if (state == 0 && total > 0 && first + visible >= total - 2)
					loadMore();
			}
		});
		loadMore();
	}

	private void loadMore() {
		state = 1;
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				Session session = KApplication.session;
				// The date mode searches for "*" up to date plus 86400 seconds, so date 1000000
				// ends at 1086400; history passes 1 for thread_start, else null.
				if (important)
					session.getImportantMessages(offset, PAGE_SIZE, callback, DialogAttachmentsActivity.this);
				else if (date != 0)
					session.searchMessages("*", peer_id, offset, PAGE_SIZE, (int) (date + 24 * 60 * 60), null, callback, DialogAttachmentsActivity.this);
				else
					session.getMessagesHistory(peer_id, 0, null, offset, (long) PAGE_SIZE, thread_start ? 1 : null, callback, DialogAttachmentsActivity.this);
			}
		}.start();
	}

	private final Callback callback = new Callback(this) {
		@Override
		public void ready(Object result) {
			final ArrayList<Message> page = (ArrayList<Message>) result;
			offset += page.size();
			final ArrayList<Message> shown = new ArrayList<>();
			// Only the plain attachments mode filters; the other three modes show every message.
			for (Message m : page)
				if (important || thread_start || date != 0 || m.attachments.size() > 0)
					shown.add(m);
			MessageThreadFragment.getMissingUsers(page);
			showProgressBar(false);
			runOnUiThread(() -> {
				messages.addAll(shown);
				adapter.notifyDataSetChanged();
				// A page shorter than PAGE_SIZE ends the history: 37 messages set state 3, 50 set
				// 0.
				state = page.size() < PAGE_SIZE ? 3 : 0;
				// A full page with nothing to show would leave the scroll listener with no new
				// rows to react to, so the next page is requested here unless the screen is
				// closing.
				if (state == 0 && shown.isEmpty() && !isFinishing())
					loadMore();
			});
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			// State 2 keeps the scroll listener from retrying after a failure.
			state = 2;
			showProgressBar(false);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null)
			adapter.destroy();
	}
}
