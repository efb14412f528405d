/*
 * Exports one conversation's history to a UTF-8 text file chosen by the user. onCreate fills in a
 * default folder and a file name built from the chat, user or group name, and the start button
 * runs start() once write permission is in place. start() opens the writer on a background thread
 * and keeps requesting pages of history. callback_messages writes each page, advances offset and
 * sets stop on a short page or an error. The worker thread and the callback share offset, stop and
 * out, and they switch between three views: form, progress and result.
 */
package com.elvaza.kate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.TimeFix;
import com.elvaza.utils.UserCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import su.ynd.kate81.R;

/**
 * The fields below are set in onCreate and shared by the worker thread and the callback.
 */
public class MessageSaveActivity extends BaseActivity {
	long chat_id;
	long user_id;
	EditText pathEditText;
	EditText fileEditText;
	View view1, view2, view3;
	int page_size = 200;
	long offset;
	UserCache userCache = new UserCache();
	boolean stop;
	Writer out;
	/**
	 * Used as the author of outgoing messages. It is loaded once, when the activity object is
	 * built.
	 */
	User me = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
	DateFormat format = DateFormat.getDateTimeInstance();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_save);
		setHeaderTitle(R.string.label_save);
		chat_id = this.getIntent().getLongExtra("chat_id", 0);
		user_id = this.getIntent().getLongExtra("user_id", 0);
		findViewById(R.id.start).setOnClickListener(startClick);
		findViewById(R.id.close).setOnClickListener(closeClick);

		// Devices with scoped storage get the public Documents folder instead of the storage root.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/KateMessages";
		if (PhotoSaver.isScopedStorage()) {
			path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/KateMessages";
		}

		pathEditText = (EditText) findViewById(R.id.path);
		pathEditText.setText(path);
		fileEditText = (EditText) findViewById(R.id.filename);
		fileEditText.setText(getDefaultFileName());
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);
		showView(view1);
	}

	/**
	 * Falls back to "messages.txt" when no name is found or the lookup throws. A chat gives its
	 * stored title, a normal user gives the first and last name from the cache, and a virtual user
	 * gives the group name.
	 */
	private String getDefaultFileName() {
		String name = "messages";
		try {
			if (chat_id > 0) {
				long mid = Long.parseLong(KApplication.session.getMid());
				name = KApplication.db.fetchChatName(chat_id, mid).toString();
			} else if (!User.isVirtualUser(user_id)) {
				User user = userCache.get(user_id);
				if (user != null) {
					name = user.first_name + " " + user.last_name;
				}
			} else {
				// virtual user stands for a group
				Group group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(user_id));
				if (group != null) {
					name = group.name;
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return name + ".txt";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
			case 1: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					start();
					showView(view2);
				}
			}
		}
	}

	private View.OnClickListener startClick = new View.OnClickListener() {
		public void onClick(View v) {
			// WRITE_EXTERNAL_STORAGE is checked only on devices without scoped storage. With
			// scoped storage, export starts at once.
			if (!PhotoSaver.isScopedStorage()
					&& ContextCompat.checkSelfPermission(MessageSaveActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(MessageSaveActivity.this, new String[]
						{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			} else {
				start();
				showView(view2);
			}
		}
	};

	/**
	 * Runs on a new thread so that file and network work stays off the UI thread. Any failure
	 * while opening the file or making requests shows the failed text, switches to the result view
	 * and closes the stream.
	 */
	protected void start() {
		new Thread() {
			@Override
			public void run() {
				String path = pathEditText.getText().toString();
				String filename = fileEditText.getText().toString();

				// Creates the folder with any missing parents. Its result is ignored, and a
				// failure shows up when the stream is opened.
				new File(path).mkdirs();
				try {
					out = new OutputStreamWriter(
							new FileOutputStream(path + "/" + filename), "utf-8");

					// offset and stop are reset before the first request, because each loop pass
					// reads offset and the callback updates both.
					offset = 0;
					stop = false;
					displayProgressText();
					do {
						// Each request asks for page_size messages starting at the current offset.
						// The loop only ends once the callback, or its error path, has set stop.
						KApplication.session.getMessagesHistory(
								ThreadIdHelper.apiPeerId(user_id, chat_id), 0, null, (int) offset, (long) page_size, 1,
								callback_messages, MessageSaveActivity.this);
					} while(!stop);
				} catch(Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
					displayErrorState();
					showView(view3);
					Helper.closeStream(out);
				}
			}
		}.start();
	}

	/**
	 * Can be called from any thread, because the change is posted to the UI thread. Exactly one of
	 * the three views is left visible.
	 */
	void showView(final View view) {
		runOnUiThread(new Runnable() {
			public void run() {
				view1.setVisibility(view == view1 ? View.VISIBLE : View.GONE);
				view2.setVisibility(view == view2 ? View.VISIBLE : View.GONE);
				view3.setVisibility(view == view3 ? View.VISIBLE : View.GONE);
			}
		});
	}

	void displayProgressText() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Shows the running offset, which is the number of messages written so far, in
				// both progress labels.
				String progressText = getString(R.string.message_save_progress, offset);
				((TextView)findViewById(R.id.progress_text)).setText(progressText);
				((TextView)findViewById(R.id.progress_text_2)).setText(progressText);
			}
		});
	}

	/**
	 * Writes a header line with the name and date, then the body, then one line per attachment,
	 * each starting with prefix. Forwarded messages are written recursively with three more spaces
	 * of indent per level.
	 */
	private void saveMessage(Message m, String prefix) throws IOException {
		User user = m.is_out ? me : userCache.get(m.uid);
		out.write(prefix);
		if (user != null) {
			// Full name
			out.write(user.first_name + " " + user.last_name);
		}
		// Date/time
		out.write(" (" + format.format(new Date(TimeFix.fix(m.date) * 1000L)) + "):");
		out.write("\n");
		// Body
		if (!TextUtils.isEmpty(m.body)) {
			out.write(prefix + m.body);
			out.write("\n");
		}
		// Attachments
		getMissingUsersFromForwardedMessages(m);
		if (m.attachments.size() > 0) {
			out.write(prefix + getText(R.string.title_attachments) + ":\n");
		}
		for (Attachment a : m.attachments) {
			if (a.type.equals("photo") || a.type.equals("posted_photo")) {
				String url = a.photo.src_big;
				if (!TextUtils.isEmpty(a.photo.src_xbig)) { // Bigger image
					url = a.photo.src_xbig;
				}
				out.write(prefix + "https://archive.example/photo" + a.photo.owner_id + "_"
						+ a.photo.pid + " : " + url);
			} else if (a.type.equals("video")) {
				out.write(prefix + "https://archive.example/video" + a.video.owner_id + "_"
						+ a.video.vid + " : " + a.video.title);
			} else if (a.type.equals("doc")) {
				out.write(prefix + "https://archive.example/doc" + a.document.owner_id + "_"
						+ a.document.id + " : " + a.document.title);
			} else if (a.type.equals("audio")) {
				out.write(prefix + "https://archive.example/audio?id=" + a.audio.owner_id
						+ "&audio_id=" + a.audio.aid + " : " + a.audio.artist + " - " + a.audio.title);
			} else if (a.type.equals("gift")) {
				out.write(prefix + "Подарок " + a.gift.thumb_256);
			} else if (a.type.equals("geo")) {
				out.write(prefix + getText(R.string.place).toString());
			} else if (a.type.equals("wall")) {
				out.write(prefix + "https://archive.example/wall" + a.wallMessage.to_id + "_"
						+ a.wallMessage.id);
			} else if (a.type.equals("message")) {
				// The nested call writes its own newlines, so continue skips the newline added
				// after the other attachment types.
				saveMessage(a.message, prefix + "   ");
				continue;
			} else {
				// unknown attachment types are skipped
				continue;
			}
			out.write("\n");
		}
		// A blank line follows only top-level messages, which separates them in the file without
		// breaking up forwarded ones.
		if (TextUtils.isEmpty(prefix)) {
			out.write("\n");
		}
	}

	/**
	 * Gathers the sender ids of forwarded messages, with duplicates removed by the set, and hands
	 * them to KApplication.getMissingUsers.
	 */
	private void getMissingUsersFromForwardedMessages(Message m) {
		HashSet<Long> userIds = new HashSet<Long>();
		for (Attachment att : m.attachments) {
			Message msg = att.message;
			if (msg != null) {
				userIds.add(msg.uid);
			}
		}
		KApplication.getMissingUsers(new ArrayList<>(userIds));
	}

	private void saveMessages(ArrayList<Message> messages) throws IOException {
		for (Message m : messages) {
			saveMessage(m, "");
		}
		// Flushes after each page, so the file keeps everything written up to a later failure.
		out.flush();
	}

	/**
	 * Handles each page of history: counts it into offset, fetches missing senders, then writes
	 * it.
	 */
	Callback callback_messages = new Callback(this) {
		public void ready(Object result) {
			ArrayList<Message> messages = (ArrayList<Message>)result;
			offset += messages.size();
			MessageThreadFragment.getMissingUsers(messages);
			try {
				saveMessages(messages);
				displayProgressText();
				// With page_size 200, a page of 80 messages (80 ≤ 100) ends the export. A page of
				// 150 does not, so another request follows.
				if (messages.size() <= page_size / 2) {
					stop = true;
					showView(view3);
					Helper.closeStream(out);
				}
			} catch(Throwable ex) {
				ex.printStackTrace();
				Helper.closeStream(out);
				displayErrorState();
				Helper.reportError(ex);
				showView(view3);
				stop = true;
			}
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayErrorState();
			Helper.closeStream(out);
			showView(view3);
			stop = true;
		}
	};

	/**
	 * Posted to the UI thread because it is called from the worker thread and from the callback.
	 */
	private void displayErrorState() {
		runOnUiThread(new Runnable() {
			public void run() {
				((TextView)findViewById(R.id.ready)).setText(R.string.message_save_failed);
			}
		});
	}

	private View.OnClickListener closeClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
}
