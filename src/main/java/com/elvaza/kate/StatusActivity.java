/*
 * Lets the user view and edit a status text, either their own or, when the launching intent
 * carries a positive group id extra, a group's. onCreate first shows the status stored in the
 * local database, then fetches the current one on a background thread. The fetch callback writes
 * the fetched text to the database and replaces the field's text on the UI thread. Saving writes
 * the text to the database before sending it; a save result of "1" finishes the activity and
 * returns the new status as result data. Smiles picked from the smile keyboard are turned into
 * spans and inserted at the cursor.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.VkStatus;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.utils.SmileHelper;

import su.ynd.kate81.R;

public class StatusActivity extends BaseActivity{
	private String status;
	private EditText tb_status;
	private Button btn_status_save;
	private Button btn_status_clear;
	private ImageButton add_smile;
	private long user_id;
	/**
	 * Boxed so that null means the user's own status; it stays null when the extra is missing,
	 * zero or negative.
	 */
	private Long group_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.status_layout);
		setHeaderTitle(R.string.label_menu_status);
		tb_status = (EditText)findViewById(R.id.tb_status);
		btn_status_save=(Button)findViewById(R.id.btn_status_save);
		btn_status_save.setOnClickListener(save_OnClickListerer);
		add_smile = (ImageButton) findViewById(R.id.add_smile); 

		btn_status_clear=(Button)findViewById(R.id.btn_status_clear);
		btn_status_clear.setOnClickListener(clear_OnClickListerer);

		// The session's mid is parsed as a long, so a non-numeric mid would throw
		// NumberFormatException here.
		user_id=Long.parseLong(KApplication.session.getMid());
		long group_id_temp = getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
		// Only positive ids select group mode. For example, an absent extra yields the default 0,
		// which leaves group_id null.
		if (group_id_temp > 0)
			this.group_id = group_id_temp;
		showProgressBar(true);
		new Thread(){
			public void run() {
				// group_id may still be null here and is passed to the session call as is.
				KApplication.session.getStatus(null, group_id, callback, StatusActivity.this);
			}
		}.start();

		// The cached text is shown at once so the field is not empty while the fetch runs; the
		// fetched text later overwrites it.
		if (this.group_id != null && this.group_id > 0) {
			Group group = KApplication.db.fetchGroupFull(group_id);
			if(group!=null && group.status!=null){
				this.tb_status.setText(group.status);
			}
		} else {
			User user = KApplication.db.fetchUserFull(user_id);
			if(user!=null && user.status!=null){
				this.tb_status.setText(user.status);
			}
		}
		
		Editable editable = this.tb_status.getText();
		if (editable != null && editable.length() > 0) {
			// The cursor is moved to the end, and smile codes in the cached text are turned into
			// spans in place on the field's Editable.
			this.tb_status.setSelection(editable.length());
			SmileHelper.insertSmiles(this, editable.toString(), editable, false);
		}
		
		/*Смайлы*/
		smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, add_smile, listener); 
		smileKeyboard.registerEditText(tb_status); 
	}

	Callback callback=new Callback(this){
		@Override
		public void ready(Object result) {
			// The database update runs on whatever thread delivers the callback, and only view
			// changes are posted to the UI thread. A null result leaves the progress bar showing.
			final VkStatus vk_status=(VkStatus)result;
			if(vk_status!=null){
				if(group_id != null && group_id > 0) {
					KApplication.db.updateGroupStatus(group_id, vk_status.text);
				} else {
					KApplication.db.updateStatus(user_id, vk_status.text);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressBar(false);
						tb_status.setText(vk_status.text);
						// The cursor is placed after the fetched text before the smile spans are
						// applied.
						tb_status.setSelection(vk_status.text.length());
						Editable editable = tb_status.getText();
						SmileHelper.insertSmiles(StatusActivity.this, editable.toString(), editable, false);
					}
				});
			}
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};
	private View.OnClickListener save_OnClickListerer=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showProgressBar(true);
			// The text is kept in a field so callback_save can return exactly the text that was
			// sent.
			status=tb_status.getText().toString();
			if(group_id != null && group_id > 0) {
				// The local copy is updated before the server call, so the database holds the new
				// text even if the save later fails.
				KApplication.db.updateGroupStatus(group_id, status);
			} else {
				KApplication.db.updateStatus(user_id, status);
			}
			new Thread(){
				public void run() {
					KApplication.session.setStatus(status, group_id, callback_save, StatusActivity.this);
				}
			}.start();
		}
	};
	Callback callback_save=new Callback(this){
		@Override
		public void ready(Object result) {
			String res=(String)result;
			// Only the exact string "1" counts as success. Any other result returns without hiding
			// the progress bar or finishing.
			if(res!=null && res.equals("1")){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						// The caller receives the sent text under "new_status" along with
						// RESULT_OK.
						data.putExtra("new_status", status);
						setResult(RESULT_OK, data);
						StatusActivity.this.finish();
					}
				});
			}
		}
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};
	private View.OnClickListener clear_OnClickListerer=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This only empties the field; nothing is stored until the save button is pressed.
			tb_status.setText("");
		}
	};
	
	SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
		@Override
		public void selected(String smile) {
			addSmile(smile);
		}
		@Override
		public void backspace() {
			SmileHelper.sendBackspace(tb_status);
			
		}
	};
	private void addSmile(String smile) {
		// The single smile is wrapped in a builder so insertSmiles can span it. It is then
		// inserted at the selection end, which is after the cursor or after any selected text.
		SpannableStringBuilder sb = new SpannableStringBuilder(smile);
		SmileHelper.insertSmiles(this, smile, sb, false);
		tb_status.getText().insert(tb_status.getSelectionEnd(), sb);			
	}
}
