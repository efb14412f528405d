package com.elvaza.kate;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The attachments chosen for a draft: a new message, the open thread or a comment, by the extra
 * set. A tap offers to remove one.
 */
public class AttachmentsActivity extends BaseActivity {
	private static WeakReference<AttachmentsActivity> current;
	private ArrayList attachments;
	private ArrayList attachments_objects;
	private AttachmentsAdapter adapter;

	/** Lets a composer that added an attachment refresh an open list. */
	public static void attachmentsChanged() {
		final AttachmentsActivity a = current == null ? null : current.get();
		if (a != null)
			a.runOnUiThread(() -> a.adapter.notifyDataSetChanged());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attachments_list);
		setHeaderTitle(R.string.title_attachments);
		if (getIntent().getBooleanExtra("com.elvaza.kate.is_message_attachments", false)) {
			attachments = NewMessageActivity.attachments;
			attachments_objects = NewMessageActivity.attachments_objects;
		} else if (getIntent().getBooleanExtra("com.elvaza.kate.is_thread_attachments", false)) {
			attachments = MessageThreadFragment.attachments;
			attachments_objects = MessageThreadFragment.attachments_objects;
		} else {
			attachments = NewCommentActivity.attachments;
			attachments_objects = NewCommentActivity.attachments_objects;
		}
		adapter = new AttachmentsAdapter(this, attachments, attachments_objects);
		ListView lv = (ListView) findViewById(R.id.lv_attachments);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener((parent, view, position, id) -> new AlertDialog.Builder(this).setMessage(R.string.label_confirm_delete)
				.setPositiveButton(R.string.yes, (d, w) -> remove(position)).setNegativeButton(R.string.no, null).show());
		current = new WeakReference<>(this);
	}

	private void remove(int position) {
		if (position >= attachments.size())
			return;
		// The two lists run in parallel and must lose the same index.
		attachments.remove(position);
		Object removed = attachments_objects.remove(position);
		if (NewMessageActivity.FORWARD_MESSAGES_PREFIX.equals(removed))
			NewMessageActivity.forward_messages.clear();
		adapter.notifyDataSetChanged();
	}
}
