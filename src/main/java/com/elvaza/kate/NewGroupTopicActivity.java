/*
 * Lets the user write a discussion topic for a group and posts it through the session on a
 * background thread. The group id comes from the launching intent and the body text is required;
 * an empty title is replaced by a localized placeholder. A settings dialog sets from_group, which
 * is passed along when the post is sent. On success a topic row is built from the returned id and
 * the form values and stored in the local database before the screen closes; on error the save
 * button is enabled again. Pressing back with body text asks for confirmation first.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.GroupTopic;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class NewGroupTopicActivity extends BaseActivity {
	
	private long group_id;	
	private Button btn_save;
	private ImageButton btn_settings;
	private EditText tb_title;
	private EditText tb_text;
	private String title;
	private String text;
	/**
	 * Changed only by pressing OK in the settings dialog; whatever it holds at send time is what
	 * the session receives.
	 */
	private boolean from_group = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_topic);
		setHeaderTitle(R.string.create_topic);
		
		tb_title=(EditText)findViewById(R.id.title);
		tb_text=(EditText)findViewById(R.id.text);
		Intent intent=getIntent();
		// Falls back to 0 when the launching intent has no such extra.
		group_id = intent.getLongExtra("com.elvaza.kate.group_id",0);
		
		btn_save = (Button) findViewById(R.id.btn_save);
    	btn_save.setOnClickListener(send_clickListener);

		btn_settings = (ImageButton) findViewById(R.id.btn_settings);
    	btn_settings.setVisibility(View.VISIBLE);
    	btn_settings.setOnClickListener(settings_OnClickListerer);
    	
    	tb_title.requestFocus();
	}
	
	private View.OnClickListener send_clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	text = tb_text.getText().toString();
			title = tb_title.getText().toString();
			
			// Only the body is mandatory; the title gets a placeholder below instead of being
			// rejected.
			if(text.equals("")){
				Toast toast=Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG);
				toast.show();
	        	return ;
			} 
			
			if(title.equals(""))
				title = getText(R.string.no_name).toString();
			
			showProgressBar(true);
			// Disabling the button is the guard against a second submission. It stays disabled on
			// success because the activity finishes, and is re-enabled only in error.
			btn_save.setEnabled(false);
			
	    	new Thread() {
	    		public void run() {
	    			KApplication.session.createGroupTopic(group_id, title, text, from_group, callback,NewGroupTopicActivity.this);
	    		}
	    	}.start();
        }
    };
    
	/**
	 * ready receives the new topic id as a Long and fills the rest from fields captured when
	 * sending, so title here is the possibly substituted placeholder.
	 */
	Callback callback=new Callback(this){
		public void ready(final Object result){
			Long tid = (Long)result;
    		GroupTopic topic = new GroupTopic();
    		topic.tid = tid;
    		topic.gid = group_id;
    		topic.title = title;
    		topic.is_closed = 0;
    		topic.is_fixed = 0;
    		// The local row starts open, unpinned and with one comment, and both creator and last
    		// updater are the current user.
    		topic.comments = 1;
    		topic.created_by = Long.parseLong(KApplication.session.getMid());
    		// Timestamps are whole seconds: a clock reading of 123456 ms is stored as 123.
    		topic.created = (System.currentTimeMillis())/1000;
    		topic.updated_by = Long.parseLong(KApplication.session.getMid());
    		topic.updated = (System.currentTimeMillis())/1000;
    		KApplication.db.createGroupTopic(topic);
    		showProgressBar(false);
    		// Closing and re-enabling the button go through runOnUiThread, so they work on
    		// whichever thread invokes the callback.
    		finishOnUiThread();
    	}
    	
		@Override
		public void error(Throwable e){
			super.error(e);
			showProgressBar(false);
			enableButtonOnUiThread();
		}
	};
	
	private void enableButtonOnUiThread(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				btn_save.setEnabled(true);
			}
		});
	}
	
	/**
	 * Returns true when it has taken over the back press by showing a confirmation. Only the body
	 * is checked, so a title alone closes without asking. Yes finishes and No only dismisses the
	 * dialog.
	 */
	private boolean onConfirmCancel()
    {
    	//Возаращает признак задействоанности обработчика
    	String text = tb_text.getText().toString();
		if(!text.equals("")){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    	builder.setMessage(R.string.text_confirm)
	    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                finish();
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {}
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();
			return true;
		}
		else return false;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // Consuming the event stops the default back handling, leaving the dialog to decide
	        // whether to finish.
	        if (onConfirmCancel()) return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	private void finishOnUiThread(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    // Id 1 is the only dialog. Managed dialogs from showDialog are created once and then
	    // reused, so the checkbox keeps its state between openings.
	    switch(id) {
	    case 1:
	        dialog = createSettingsDialog();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	private Dialog createSettingsDialog() {
		CharSequence[] items = {getText(R.string.label_from_group)};
		
		DialogInterface.OnClickListener list_listener = new DialogInterface.OnClickListener() {
		    // The multi-choice list has no listener of its own. Its single item's checked state is
		    // read only when OK is pressed, so Cancel leaves from_group unchanged.
		    public void onClick(DialogInterface dialog, int item) {
		    	AlertDialog d = (AlertDialog)dialog;
		        ListView lv = d.getListView();
		        from_group = lv.isItemChecked(0);
		    }
		}; 
		
		return new AlertDialog.Builder(this)
		        .setMultiChoiceItems(items, null, null)
		        .setTitle(R.string.title_post_options)
		        .setPositiveButton(R.string.ok, list_listener)
		        .setNegativeButton(R.string.label_cancel, null)
		        .create();
	}
	
    private View.OnClickListener settings_OnClickListerer=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(1);	
		}
    };
}
