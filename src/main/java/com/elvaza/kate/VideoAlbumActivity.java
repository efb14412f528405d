/*
 * Collects a title and, for new albums, a privacy choice, then creates or renames a video album
 * through the session on a background thread. The is_edit extra selects the mode: editing prefills
 * the title and hides the privacy controls. Each request's callback sets RESULT_OK on success and
 * finishes the activity on the UI thread, so the screen that started it can reload. Cancel and
 * Back ask for confirmation only when the title field holds text.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Privacy;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class VideoAlbumActivity extends BaseActivity {
	private EditText tb_title;
	private Spinner sp_privacy;
	private Button btn_cancel;
	private Button btn_save;

	private String privacy;
	private String title;

	/**
	 * Set only for a nonzero owner id. It holds the group id as a positive number, so null means
	 * the album belongs to the current user.
	 */
	private Long group_id;

	private Long album_id;
	private String album_title;
	private boolean is_edit;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_album_layout);
		setHeaderTitle(R.string.title_new_video_album);
		
		tb_title = (EditText) findViewById(R.id.title);
		btn_save = (Button) findViewById(R.id.btn_done);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_save.setOnClickListener(saveClickListener);
		btn_cancel.setOnClickListener(cancelClickListener);
		sp_privacy = (Spinner) findViewById(R.id.sp_privacy);
		// A missing extra gives 0. A group owner arrives negative, so -42 becomes group_id 42.
		Long owner_id=getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
		if (owner_id!=null && owner_id!=0) 
			group_id=owner_id*(-1);
		album_id=getIntent().getLongExtra("com.elvaza.kate.album_id", 0);
		album_title = getIntent().getStringExtra("com.elvaza.kate.album_title");
		is_edit = getIntent().getBooleanExtra("com.elvaza.kate.is_edit", false);
		if(is_edit){
			setHeaderTitle(R.string.label_edit);
			tb_title.setText(album_title);
			tb_title.setSelection(tb_title.getText().length());
			findViewById(R.id.tv_privacy).setVisibility(View.GONE);
			sp_privacy.setVisibility(View.GONE);
		}
	}

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			save();
		}
	};	
	private void save() {
		title=tb_title.getText().toString();
        // An empty title stops here with a long toast (duration 1), and no request is made.
        if (title.equals("")){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.message_empty, 1);
			toast.show();
			return;
		}
        // Maps the spinner position to the API privacy value, which is only sent when creating.
        privacy=Privacy.getPrivacyValueFromInt(sp_privacy.getSelectedItemPosition());
	    
		new Thread(){
		    @Override
			public void run() {
				showProgressBar(true);
					// For editing, the owner goes back to its negative group form (42 becomes
					// -42). With no group, the current user's id is parsed from the session
					// instead.
					if(is_edit)
						KApplication.session.editVideoAlbum(group_id != null ? -group_id : Long.parseLong(KApplication.session.getMid()), album_id, title, null, edit_callback, VideoAlbumActivity.this);
					else				
						KApplication.session.addVideoAlbum(group_id, title, privacy, callback, VideoAlbumActivity.this);
			}
		}.start();	
	}
    
    /**
     * Only a result of 1 counts as success, but the screen closes either way. On error it stays
     * open so the title can be saved again.
     */
    private Callback edit_callback=new Callback(VideoAlbumActivity.this){
		@Override
		public void ready(Object data) {			
			Integer ret = (Integer)data;
			if(ret!=null && ret==1)
				setResult(RESULT_OK);
			showProgressBar(false);
			finishOnUiThread();
        }
        @Override
	    public void error(Throwable e){
        	super.error(e);
        	showProgressBar(false);
        }
    };

    /**
     * Success here means a positive new album id.
     */
    private Callback callback=new Callback(VideoAlbumActivity.this){
		@Override
		public void ready(Object data) {			
			Long album_id = (Long)data;		
			if(album_id!=null && album_id>0){
				setResult(RESULT_OK);
			}
			showProgressBar(false);
			finishOnUiThread();
        }
        @Override
	    public void error(Throwable e){
        	super.error(e);
        	showProgressBar(false);
        }
    };
    	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!onConfirmCancel())
				finish();
		}
	};
	   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	if(onConfirmCancel()){
			    return true;
	    	}
	    }
	    return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * Returns true when the dialog was shown, so callers neither finish nor pass the key on. Yes
	 * finishes and No keeps the form. An empty title returns false and the caller closes normally.
	 */
	private boolean onConfirmCancel(){
        if(!tb_title.getText().toString().equals("")){
        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	builder.setMessage(R.string.text_confirm)
        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int id) {
        	        VideoAlbumActivity.this.finish();
        	    }
        	})
        	.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int id) {
        	    }
        	});
        	builder.create().show();
	    	return true;
        }
        return false;		
	}
	
	 private void finishOnUiThread(){
		 // Avoids posting another finish once the activity is already finishing. Callbacks may
		 // call this from a worker thread.
		 if(isFinishing()) return;
		 runOnUiThread(new Runnable(){
				@Override
				public void run() {
					VideoAlbumActivity.this.finish();
				}	 
		 	});
	 }
	 
}
