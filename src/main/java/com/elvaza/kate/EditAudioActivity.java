/*
 * Lets the user edit a stored audio track's artist, title and lyrics text and save the changes
 * through the session. onCreate loads the track from the local database using the ids in the
 * intent, fills the fields and fetches any existing lyrics in the background. Save copies the
 * fields back into the audio object and sends the edit on a worker thread. On success it writes
 * the object to the database and finishes with RESULT_OK. The audio object and audio_text are
 * shared by the UI thread, the worker threads and the callbacks.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class EditAudioActivity extends BaseActivity {

	private Button btn_save;
	private Button btn_cancel;
	private EditText tb_audio_artist;
	private EditText tb_audio_title;
	private EditText tb_audio_text;
	private Audio audio;
	private String audio_text;
	/**
	 * Receives the fetched lyrics, casts the result to String and shows it on the UI thread. An
	 * error only stops the progress bar.
	 */
	private Callback text_callback=new Callback(this) {
		
		@Override
		public void ready(Object result) {
			showProgressBar(false);
			audio_text=(String) result;
			displayTextOnUiThread();
		}
		
		public void error(Throwable e){
			showProgressBar(false);
			e.printStackTrace ();
		};
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_audio_layout);
		setHeaderTitle(R.string.title_edit_audio);
		
		tb_audio_artist=(EditText) findViewById (R.id.tb_audio_artist);
		tb_audio_title = (EditText) findViewById (R.id.tb_audio_title);
		tb_audio_text = (EditText) findViewById (R.id.tb_audio_text);
		btn_save=(Button) findViewById (R.id.btn_done);
		btn_save.setOnClickListener (save_OnClickListerer);
		btn_cancel=(Button) findViewById (R.id.btn_cancel);
		btn_cancel.setOnClickListener (cancel_OnClickListerer);
		
		Long id=getIntent ().getLongExtra ("com.elvaza.kate.audio_id", 0);
		Long owner_id=getIntent ().getLongExtra ("com.elvaza.kate.audio_owner_id", 0);
		audio=KApplication.db.fetchAudio (id, owner_id);
		// A track missing from the database ends the screen, because every later step reads audio.
		if(audio==null){
			finish();
			return;
		}
		displayData();
		getAudioTextInThread ();
	}

	private void getAudioTextInThread() {
		// A track without a positive lyrics_id has no text to fetch, so audio_text stays null and
		// the text field starts empty.
		if(audio==null || audio.lyrics_id==null || audio.lyrics_id<=0)
			return;
		new Thread(){
			public void run() {
				showProgressBar(true);
				KApplication.session.getLyrics(audio.lyrics_id, audio.owner_id, text_callback, EditAudioActivity.this);
			}
		}.start ();
		
	}

	private void displayTextOnUiThread() {
		// Skips the UI work once the activity is closing, since the lyrics can arrive after the
		// user has left.
		if(isFinishing())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if(audio_text!=null)
					tb_audio_text.setText(audio_text);
			}
		});
		
	}

	private void displayData() {
		if(audio==null)
			return;
		tb_audio_artist.setText(audio.artist);
		tb_audio_title.setText(audio.title);
	}
	private void updateByUIChanged() {
		if(audio==null)
			return;
		audio.artist=tb_audio_artist.getText ().toString ();
		audio.title=tb_audio_title.getText ().toString ();
		String text_tmp=tb_audio_text.getText ().toString ();
		// audio_text is set only when lyrics existed or the user typed some. For example, with no
		// lyrics and an empty field it stays null, while lyrics "la" cleared to "" become a space
		// below.
		if(audio_text!=null || text_tmp.length ()>0)
			audio_text=text_tmp;
		//an emptied text field is sent as a single space
		if(audio_text!=null && text_tmp.length ()==0)
			audio_text=" ";
	}

	private void updateAudioInDB() {
		KApplication.db.updateAudio(audio);
	}

	
	
	
	private View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
		public void onClick(View v) {
			updateByUIChanged ();
			saveInThread();
		}
	};
	
	private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	private Callback callback = new Callback(this) {
		@Override
		public void ready(Object result) {
			showProgressBar(false);
			// The local database is updated only after the server accepted the edit, so a failed
			// save leaves the stored row unchanged.
			updateAudioInDB();
			displayOnUiThread();
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};

	private void saveInThread() {
		new Thread() {
			public void run() {
				showProgressBar(true);
				KApplication.session.editAudio(audio.owner_id, audio.aid, 
						audio.artist, audio.title, audio_text, null, null,
						callback, EditAudioActivity.this);
			}
		}.start();
		
	}

	private void displayOnUiThread() {
		if(isFinishing())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				// RESULT_OK tells the caller the edit was saved; cancel finishes without setting
				// any result.
				setResult (Activity.RESULT_OK);
				finish ();
			}
		});
				
	}
}
