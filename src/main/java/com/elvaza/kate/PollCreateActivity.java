/*
 * Builds a form that creates a new poll, or edits the poll passed in the intent as "poll". In edit
 * mode displayData fills the question and one answer row per existing answer, and tags each answer
 * EditText with its answer id; otherwise the form starts with two empty rows. The done button
 * sorts the filled rows into new answer texts and edited id/text pairs, then calls
 * session.editPoll or createPoll on a background thread. The callbacks set the result and finish,
 * or re-enable the button on error. Removed rows that had an id are collected in delete_answers
 * and sent with an edit.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.StrPair;
import com.elvaza.kate.api.VkPoll;
import com.elvaza.kate.api.VkPollAnswer;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import su.ynd.kate81.R;

public class PollCreateActivity extends BaseActivity {

	private EditText et_question;
	private Button btn_create_poll;
	private Button btn_cancel;
	private LinearLayout answer_placeholder;

	private CheckBox cb_anonymous_voting;
	private CheckBox cb_multiple_options;
	private CheckBox cb_limited_voting_time;
	private TextView tv_end_date;

	private boolean is_anonymous = false;
	private boolean is_multiple = false;
	/**
	 * End of voting in Unix seconds; null means voting time is not limited.
	 */
	private Long end_date = null;

	/**
	 * Answer EditTexts in display order. A row loaded from an existing poll carries its answer id
	 * as a Long tag; a new row has no tag.
	 */
	private ArrayList et_answers = new ArrayList();

	/**
	 * When true, a newly created poll is also stored in the local database.
	 */
	private boolean save;

	/**
	 * Layout params shared by every answer row (ll for the EditText, ll2 for the delete button),
	 * built once on first use.
	 */
	private LinearLayout.LayoutParams ll;
	private LinearLayout.LayoutParams ll2;

	private View fr_add_answer;
	private Button btn_add_answer;

	/**
	 * New answer texts, rebuilt on each press of done.
	 */
	private ArrayList answers = new ArrayList();

	/**
	 * edit_answers holds id/text pairs for existing answers and is rebuilt on each submit;
	 * delete_answers only grows, so ids from every removed row stay queued.
	 */
	private ArrayList edit_answers = new ArrayList();
	private ArrayList delete_answers = new ArrayList();

	private long owner_id;
	private String question;
	private boolean edit_mode;

	private VkPoll poll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.create_poll);

		this.setHeaderTitle(R.string.poll);

		// An owner id of 0 falls back to the current session user below.
		owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);

		save = this.getIntent().getBooleanExtra("save", false);

		poll = (VkPoll) this.getIntent().getSerializableExtra("poll");

		// Edit mode depends only on whether a poll object came with the intent.
		edit_mode = poll != null;

		if (owner_id == 0) {
			owner_id = Long.parseLong(KApplication.session.getMid());
		}
		et_question = (EditText) findViewById(R.id.et_question);
		btn_create_poll = (Button) findViewById(R.id.btn_done);
		btn_create_poll.setText(edit_mode ? R.string.label_save
				: R.string.label_create_poll);
		btn_create_poll.setOnClickListener(send_clickListener);

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);

		btn_add_answer = (Button) findViewById(R.id.btn_add_answer);
		btn_add_answer.setOnClickListener(addAnswer_OnClickListerer);
		fr_add_answer = findViewById(R.id.fl_button_bg);

		answer_placeholder = (LinearLayout) findViewById(R.id.answer_placeholder);

		cb_anonymous_voting = (CheckBox) findViewById(R.id.cb_anonymous_voting);
		cb_multiple_options = (CheckBox) findViewById(R.id.cb_multiple_options);

		cb_limited_voting_time = (CheckBox) findViewById(R.id.cb_limited_voting_time);
		cb_limited_voting_time
				.setOnCheckedChangeListener(limitedTimeCheckedChangeListener);

		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		tv_end_date.setOnClickListener(endDateClickListener);

		et_question.requestFocus();

		setButtonsBg();

		// Edit mode builds its rows in displayData, so no empty rows are added there.
		if (edit_mode) {
			displayData();
		} else {
			createAnswerEditText();
			createAnswerEditText();
		}
	}

	private void enableButtonOnUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				btn_create_poll.setEnabled(true);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when onConfirmCancel put up a dialog; otherwise the default back
		// handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && onConfirmCancel()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true after showing a confirm dialog (Yes finishes, No keeps editing) when the
	 * question has text. Returns false when it is empty so the caller can close at once. Answer
	 * rows are not checked.
	 */
	private boolean onConfirmCancel() {
		question = et_question.getText().toString();
		if (!question.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.text_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			builder.create().show();
			return true;
		} // if
		return false;
	}

	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	private View.OnClickListener send_clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			question = et_question.getText().toString();
			is_anonymous = cb_anonymous_voting.isChecked();
			is_multiple = cb_multiple_options.isChecked();

			// A blank question is replaced by a default title rather than rejected.
			if (question.equals("")) {
				question = getText(R.string.no_name).toString();
			}

			answers.clear();
			edit_answers.clear();
			// Empty rows are skipped. A row with a positive id tag becomes an edit pair, any other
			// row becomes a new answer. Example: rows "A" (tag 7), "" (tag 8) and "B" (no tag)
			// give edit_answers [7:"A"] and answers ["B"], and answer 8 is left as it is.
			for (Object et : et_answers) {
				String answer = ((EditText) et).getText().toString();
				if (!answer.equals("")) {
					Long answer_id = (Long) ((EditText) et).getTag();
					if (answer_id != null && answer_id > 0) {
						StrPair p = new StrPair();
						p.id = Long.toString(answer_id.longValue());
						p.name = answer;
						edit_answers.add(p);
					} else {
						answers.add(answer);
					}
				}
			}

			// Rejects a poll with no non-empty answer rows.
			if (question.equals("")
					|| (answers.size() == 0 && edit_answers.size() == 0)) {
				Toast.makeText(getApplicationContext(),
						R.string.toast_poll_text_empty, Toast.LENGTH_LONG)
						.show();
			} else {
				showProgressBar(true);
				// Stays disabled until a callback finishes the activity or re-enables it after an
				// error, which blocks a double submission.
				btn_create_poll.setEnabled(false);
				// start upload ...
				new Thread() {
					public void run() {
						if (edit_mode) {
							KApplication.session
									.editPoll(poll.id, owner_id, question,
											end_date, answers, edit_answers,
											delete_answers, edit_callback,
											PollCreateActivity.this);
						} else {
							KApplication.session.createPoll(question,
									is_anonymous, is_multiple, owner_id,
									end_date, answers, callback,
									PollCreateActivity.this);
						}
					}
				}.start();
			}
		}
	};

	private Callback edit_callback = new Callback(this) {

		@Override
		public void ready(Object obj) {
			Boolean b = (Boolean) obj;
			if (b) {
				setResult(RESULT_OK);
			}
			showProgressBar(false);
			finishOnUiThread();
		}

		@Override
		public void error(Throwable ex) {
			// Keeps the form open and re-enables the button so the user can retry.
			super.error(ex);
			showProgressBar(false);
			enableButtonOnUiThread();
		}
	};

	private Callback callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			// A non-null poll returns its poll_id and owner_id to the caller. A null poll finishes
			// with no result set.
			VkPoll poll = (VkPoll) obj;
			if (poll != null) {
				if (save) {
					KApplication.db.createPoll(poll, Long.parseLong(KApplication.session.getMid()));
				}
				Intent intent = new Intent();
				intent.putExtra("poll_id", poll.id);
				intent.putExtra("owner_id", poll.owner_id);
				setResult(RESULT_OK, intent);
			}
			showProgressBar(false);
			finishOnUiThread();
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			enableButtonOnUiThread();
		}
	};

	private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!onConfirmCancel()) {
				finish();
			}
		}
	};

	private View.OnClickListener addAnswer_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createAnswerEditText();
		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The delete button's tag is its row layout, set in createAnswerEditText.
			LinearLayout l = (LinearLayout) v.getTag();
			if (l != null) {
				deleteAnswerItem(l);
			}
		}

	};

	private CompoundButton.OnCheckedChangeListener limitedTimeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking shows the date and fills in a default end date if none is set. Unchecking
			// clears end_date so no limit is sent.
			tv_end_date.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			if (isChecked) {
				updateEndDate();
				Helper.hideKeyboard(PollCreateActivity.this);
			} else {
				end_date = null;
			}
		}
	};

	private View.OnClickListener endDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showSelectDateActivity();
		}
	};

	private void showSelectDateActivity() {
		Intent intent = new Intent();
		intent.setClass(this, PublishDateActivity.class);
		// end_date may be null here when no date has been set yet.
		intent.putExtra("com.elvaza.kate.publish_date", end_date);

		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		if (requestCode == 11 && resultCode == RESULT_OK) {
			try {
				// A missing extra reads as 0 and leaves end_date unchanged; updateEndDate then
				// sets the default if it is still null or 0.
				Long date = returnedIntent.getLongExtra("publish_date", 0);
				if (date > 0) {
					end_date = date;
				}
				updateEndDate();
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	}

	/**
	 * Builds one horizontal row: a weighted EditText and a 42dp delete button. The button's tag
	 * points to the row and the row's tag to the EditText, so deleteAnswerItem can find both.
	 */
	private void createAnswerEditText() {
		EditText et = getAnswerEditText();

		if (ll == null) {
			ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.setMargins(Helper.getDIP(12), Helper.getDIP(5),
					Helper.getDIP(5), Helper.getDIP(5));
			ll.weight = 1;
		}

		if (ll2 == null) {
			ll2 = new LinearLayout.LayoutParams(
					Helper.getDIP(42),
					Helper.getDIP(42));
			ll2.setMargins(0, 0, Helper.getDIP(12), 0);
			ll2.gravity = Gravity.CENTER_VERTICAL;
		}

		LinearLayout l2 = getHLinearLayout();
		ImageButton delButton = getDeleteButton();
		delButton.setOnClickListener(deleteClickListener);

		l2.addView(et, ll);
		l2.addView(delButton, ll2);
		delButton.setTag(l2);
		l2.setTag(et);

		answer_placeholder.addView(l2);

		et_answers.add(et);

		// The add button is hidden once there are 10 rows; deleteAnswerItem shows it again.
		if (et_answers.size() > 9) {
			fr_add_answer.setVisibility(View.GONE);
		}
	}

	private EditText getAnswerEditText() {
		EditText et = new EditText(this);
		et.setHint(R.string.hint_answer);
		float txt_size = (float) getResources().getDimension(
				R.dimen.text_size_normal);
		// The dimension is already in pixels, so COMPLEX_UNIT_PX stops it being scaled a second
		// time.
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) txt_size);
		return et;
	}

	private void deleteAnswerItem(LinearLayout etLayout) {
		// Refuses to delete the last remaining row, so the form always keeps at least one.
		if (et_answers.size() < 2) {
			return;
		}

		EditText et = (EditText) etLayout.getTag();
		if (et != null) {
			et_answers.remove(et);
			Long answer_id = (Long) et.getTag();
			// Only rows loaded from the existing poll have an id; new rows are simply dropped.
			if (answer_id != null) {
				delete_answers.add(answer_id);
			}
			etLayout.setTag(null);
		}

		answer_placeholder.removeView(etLayout);

		fr_add_answer.setVisibility(View.VISIBLE);

		etLayout.setTag(null);
	}

	private ImageButton getDeleteButton() {
		ImageButton button = new ImageButton(this);
		button.setContentDescription(getText(R.string.delete));
		button.setImageResource(ThemeColorsHelper.isLightTheme() ? R.drawable.close_mini_player : R.drawable.close_mini_player_white);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setPadding(Helper.getDIP(8), Helper.getDIP(8), Helper.getDIP(8),
				Helper.getDIP(8));
		button.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
		return button;
	}

	private LinearLayout getHLinearLayout() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.HORIZONTAL);
		return l;
	}

	/**
	 * Default end is the same time tomorrow, to the minute. For example, 14:37:52 now gives
	 * 14:37:00 the next day, because the Date is rebuilt from day, hour and minute only.
	 */
	private void initEndDate() {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);

		int yy = c.get(Calendar.YEAR);
		int mm = c.get(Calendar.MONTH);
		int dd = c.get(Calendar.DAY_OF_MONTH);
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int mi = c.get(Calendar.MINUTE);

		// This Date constructor takes years since 1900 and a 0-based month, the same base as
		// Calendar.MONTH.
		Date date = new Date(yy - 1900, mm, dd);
		date.setHours(hh);
		date.setMinutes(mi);

		// Milliseconds to Unix seconds.
		end_date = date.getTime() / 1000;
	}

	private void updateEndDate() {
		if (end_date == null || end_date == 0) {
			initEndDate();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm");
		// end_date is in seconds; it is multiplied by 1000 for Date's milliseconds.
		Date select_date = new Date(TimeFix.fix(end_date) * 1000L);
		String date_text = sdf.format(select_date);
		tv_end_date.setText(date_text);
	}

	/**
	 * The row list is empty in edit mode, so index i of et_answers is the row just created for
	 * answer i. The settings are restored only when the poll has answer JSON.
	 */
	private void displayData() {
		et_question.setText(poll.question);
		String answers = poll.answers_json;
		if (answers != null) {
			ArrayList pa = VkPoll.getPollAnswers(answers);
			for (int i = 0; i < pa.size(); i++) {
				createAnswerEditText();
				EditText et = (EditText) et_answers.get(i);
				et.setText(((VkPollAnswer) pa.get(i)).text);
				et.setTag(Long.valueOf(((VkPollAnswer) pa.get(i)).id));
			}
			cb_anonymous_voting.setChecked(poll.anonymous);
			// The anonymous and multiple options are shown but locked, because editPoll is not
			// passed them.
			cb_anonymous_voting.setEnabled(false);
			cb_multiple_options.setChecked(poll.multiple);
			cb_multiple_options.setEnabled(false);

			if (poll.end_date > 0) {
				cb_limited_voting_time.setChecked(true);
				end_date = poll.end_date;
				tv_end_date.setVisibility(View.VISIBLE);
				updateEndDate();
			}
		}
	}
}
