/*
 * Loads a poll on a background thread and shows it as a single- or multiple-choice list, following
 * poll.multiple. displayPoll parses the answers JSON into answer_ids and answer_texts, indexed
 * like the list rows. Both the long-tap handler and vote rely on that alignment. vote sends the
 * ids of the checked rows, and a successful vote starts a reload so the counts update. The
 * progress bar stays on from each request until the poll callback finishes or an error arrives.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.kate.api.VkPoll;
import com.elvaza.kate.session.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * A poll with its answers and vote counts. Checked answers are voted for; a long tap on an answer
 * lists its voters.
 */
public class VoteActivity extends BaseActivity {
	long poll_id;
	long owner_id;
	boolean is_board;
	VkPoll poll;
	private ListView lv_answers;
	private final ArrayList<Long> answer_ids = new ArrayList<>();
	private final ArrayList<String> answer_texts = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote);
		setHeaderTitle(R.string.poll);
		setupRefreshButton();
		// Attachments pass the id as "poll", poll links as "poll_id".
		poll_id = getIntent().getLongExtra("com.elvaza.kate.poll", getIntent().getLongExtra("com.elvaza.kate.poll_id", 0));
		owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
		is_board = getIntent().getBooleanExtra("com.elvaza.kate.is_board", false);
		lv_answers = (ListView) findViewById(R.id.lv_answers);
		// position indexes answer_ids and answer_texts directly; this holds because displayPoll
		// fills them in the same order as the adapter rows.
		lv_answers.setOnItemLongClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(this, PollVotersActivity.class);
			intent.putExtra("com.elvaza.kate.answer_id", answer_ids.get(position));
			intent.putExtra("com.elvaza.kate.poll_id", poll_id);
			intent.putExtra("com.elvaza.kate.owner_id", owner_id);
			intent.putExtra("com.elvaza.kate.is_board", is_board);
			intent.putExtra("com.elvaza.kate.title", answer_texts.get(position));
			startActivity(intent);
			return true;
		});
		findViewById(R.id.btn_vote).setOnClickListener(v -> vote());
		refreshInThread();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}

	private void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.getPoll(owner_id, poll_id, is_board, poll_callback, VoteActivity.this);
			}
		}.start();
	}

	private final Callback poll_callback = new Callback(this) {
		@Override
		public void ready(Object result) {
			// The bar is hidden on any result, but a null poll leaves the previous display as it
			// was.
			showProgressBar(false);
			poll = (VkPoll) result;
			if (poll != null)
				runOnUiThread(() -> displayPoll());
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};

	private void displayPoll() {
		((TextView) findViewById(R.id.tv_question)).setText(poll.question);
		// Both lists are cleared and rebuilt together so they stay aligned with the new rows.
		answer_ids.clear();
		answer_texts.clear();
		ArrayList<String> rows = new ArrayList<>();
		try {
			JSONArray answers = new JSONArray(poll.answers_json);
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.getJSONObject(i);
				answer_ids.add(a.optLong("id"));
				answer_texts.add(a.optString("text"));
				// Each row shows the text and then the count: an answer "Yes" with 12 votes reads
				// "Yes (12)".
				rows.add(a.optString("text") + " (" + a.optLong("votes") + ")");
			}
		} catch (Exception e) {
			// The error is reported, and any rows read before it are still shown.
			Helper.reportError(e);
		}
		// The choice mode and the row layout both follow poll.multiple; the checked state that
		// vote reads comes from this mode.
		lv_answers.setChoiceMode(poll.multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		lv_answers.setAdapter(new ArrayAdapter<>(this, poll.multiple ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice, rows));
	}

	private void vote() {
		final ArrayList<Long> ids = new ArrayList<>();
		// getCheckedItemPositions returns null when the list has no choice mode, and the loop then
		// stops at once.
		SparseBooleanArray checked = lv_answers.getCheckedItemPositions();
		for (int i = 0; checked != null && i < answer_ids.size(); i++)
			if (checked.get(i))
				ids.add(answer_ids.get(i));
		// Nothing is sent when no answer is checked.
		if (ids.isEmpty())
			return;
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.addPollVote(owner_id, ids, poll_id, is_board, vote_callback, VoteActivity.this);
			}
		}.start();
	}

	private final Callback vote_callback = new Callback(this) {
		@Override
		public void ready(Object result) {
			displayToast(R.string.done);
			// Reloading shows the new counts; the progress bar stays on until that load ends.
			refreshInThread();
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};
}
