/*
 * Records a voice clip with the VoiceRecorder held in rec and returns its file path to the caller.
 * onCreate wires the buttons and lets rec.init bind the timer view. It starts recording at once
 * when the audio permission is already held; otherwise it asks for the permission, and the
 * callback either starts recording or finishes the screen. The start/stop button stops a running
 * recording and then always finishes with rec.filepath under the "file" extra.
 */
package com.elvaza.kate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.utils.TimerTextView;

import su.ynd.kate81.R;

public class RecordEpisodeActivity extends BaseActivity{
	private static final int MY_PERMISSIONS_RECORD_AUDIO = 1;

	VoiceRecorder rec=new VoiceRecorder();
	private Button buttonRecordStartStop;
	private TimerTextView textViewTime;
	
	private View.OnClickListener listenerRecordStartStop=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (rec.isRecord)
				rec.stop(RecordEpisodeActivity.this);
			
			Intent data = new Intent();
			data.putExtra("file", rec.filepath);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_episode);
		setHeaderTitle(R.string.record_audio);
		setButtonsBg();
		
		buttonRecordStartStop=(Button)findViewById(R.id.start_stop);
		buttonRecordStartStop.setOnClickListener(listenerRecordStartStop);
		textViewTime=(TimerTextView)findViewById(R.id.current_time);
		textViewTime.setTime(0);
		
		findViewById(R.id.listenButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rec.play(RecordEpisodeActivity.this);
				findViewById(R.id.record_hint).setVisibility(View.INVISIBLE);
			}
		});
		
		// When init fails, the start/stop button is disabled and neither recording nor a
		// permission request follows.
		if (!rec.init(textViewTime)){
			buttonRecordStartStop.setEnabled(false);
			return;
		}

		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		if (hasPermission != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_RECORD_AUDIO);
			return;
		}

		startRecord();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_RECORD_AUDIO: {
				// An empty result array, as after an interrupted request, is treated like a denial
				// and closes the screen.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRecord();
				} else {
					finish();
				}
			}
		}
	}
	
	private void startRecord(){
		rec.start(RecordEpisodeActivity.this);
	}

	@Override
	public void onStop() {
		// The recorder is stopped and dropped only when the activity is finishing; a stop caused
		// by leaving the screen does not call stop.
		if (isFinishing()){
			if (rec.isRecord)
				rec.stop(this);
			rec=null;
		}
		super.onStop();
	}
	
}
