package com.elvaza.kate;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvaza.utils.TimerTextView;

import java.io.File;

import su.ynd.kate81.R;

/**
 * Records one voice clip with MediaRecorder into the cache directory and plays it back. The timer
 * view shows the seconds recorded.
 */
public class VoiceRecorder {
	public String filepath;
	public boolean isRecord = false;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private TimerTextView timer;
	private long start_time;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			timer.setTime((int) ((System.currentTimeMillis() - start_time) / 1000));
			handler.postDelayed(this, 1000);
		}
	};

	/** Returns false when there is no cache directory to record into. */
	public boolean init(TimerTextView timer) {
		this.timer = timer;
		File dir = KApplication.current.getCacheDir();
		if (dir == null)
			return false;
		filepath = new File(dir, "voice.m4a").getAbsolutePath();
		return true;
	}

	public boolean start(Activity activity) {
		releasePlayer();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(filepath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
			return false;
		}
		isRecord = true;
		start_time = System.currentTimeMillis();
		handler.post(tick);
		return true;
	}

	/** Returns true when a clip of at least one second was written. */
	public boolean stop(Activity activity) {
		handler.removeCallbacks(tick);
		if (recorder == null)
			return false;
		boolean complete = System.currentTimeMillis() - start_time >= 1000;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop throws when no data was recorded yet.
			complete = false;
		}
		recorder.release();
		recorder = null;
		isRecord = false;
		return complete;
	}

	public void play(Activity activity) {
		if (isRecord)
			stop(activity);
		releasePlayer();
		player = new MediaPlayer();
		try {
			player.setDataSource(filepath);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
			Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
		}
	}

	public void releasePlayer() {
		if (player == null)
			return;
		player.release();
		player = null;
	}
}
