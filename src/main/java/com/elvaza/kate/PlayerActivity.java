/*
 * Shows the shared audio player screen: it reads the current episode, queue, position and player
 * from static PlaybackService fields and renders them as title, description, progress text, a seek
 * bar and a drag-sortable queue list. User actions go back to PlaybackService either as Intents
 * with actions such as "play", "resume", "pause", "next" and "previous", or by writing
 * PlaybackService fields and calling the player directly. Updates come in two ways: a
 * Player.PlayerCallback registered in onCreate and removed in onDestroy, and a one-second Handler
 * poll that refreshes progress. positionOverride ties seeking, resuming and polling together so
 * the bar does not jump back to a stale position.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.AudioBroadcast;
import com.elvaza.utils.SeekBarHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class PlayerActivity extends BaseActivity{

	TextView duration;
	SeekBar seekBar;
	private ListView lv_audio_list;
	Handler handler=new Handler();
	private ImageButton mPlay;
	private ImageButton mRepeat;
	private ImageButton mBroadcast;
	private ImageButton mShuffle;
	boolean from_notification;
	int player_pause_button;
	int player_play_button;
	int player_repeat_button;
	int player_repeat_button_all;
	int player_repeat_button_inactive;
	int player_broadcast_button;
	int player_broadcast_button_inactive;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		setupMenuButton();
		setHeaderTitle(R.string.title_audio_player);
		// The icon resources and colours chosen here are read by updateRepeatButton,
		// updateBroadcastButton, displayPlayButton and the pause and play helpers, so this branch
		// must run before any of them.
		if(ThemeColorsHelper.isLightTheme()) {
			player_play_button = R.drawable.player_play_button_grey;
			player_pause_button = R.drawable.player_pause_button_grey;
			player_repeat_button_all = R.drawable.player_repeat_button_grey;
			player_repeat_button = R.drawable.player_repeat_one_button_grey;
			player_repeat_button_inactive = R.drawable.player_repeat_button_grey40;
			player_broadcast_button = 0xff757575;
			player_broadcast_button_inactive = 0xffbebebe;
		}
		else{
			player_play_button = R.drawable.player_play_button_white;
			player_pause_button = R.drawable.player_pause_button_white;
			player_repeat_button_all = R.drawable.player_repeat_button_white;
			player_repeat_button = R.drawable.player_repeat_one_button_white;
			player_repeat_button_inactive = R.drawable.player_repeat_button_white40;
			player_broadcast_button = 0xffffffff;
			player_broadcast_button_inactive = 0xff858585;
		}
		// PlaybackService state is restored before any of its static fields are read below.
		PlaybackService.restoreState(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The first poll fires one second from now and keeps rescheduling itself until onDestroy
		// removes it.
		startTimer();
		from_notification = getIntent().getBooleanExtra("com.audioanywhere.from_notification", false);
		// displayEpisode is what assigns the duration TextView, and displayProgress writes to it.
		// Both are guarded by the same non-null episode check, so progress is never shown before
		// the view is looked up.
		if (PlaybackService.episode != null)
			displayEpisode();

		mPlay=(ImageButton)findViewById(R.id.btn_play_pause);
		ImageButton btnNext=(ImageButton)findViewById(R.id.btn_next);
		ImageButton btnPrevious=(ImageButton)findViewById(R.id.btn_previous);
		mShuffle=(ImageButton)findViewById(R.id.btn_shuffle);
		mRepeat=(ImageButton)findViewById(R.id.btn_repeat);
		mBroadcast=(ImageButton)findViewById(R.id.btn_broadcast);


		updateRepeatButton();
		updateBroadcastButton();
		updateShuffleButton();

		seekBar=(SeekBar)findViewById(R.id.SeekBar01);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		SeekBarHelper.setSeekBarColor(seekBar, Theme);
        
        mPlay.setOnClickListener(playButtonClick);
        btnNext.setOnClickListener(nextButtonClick);
        btnPrevious.setOnClickListener(previousButtonClick);
        mShuffle.setOnClickListener(shuffleButtonClick);
        mRepeat.setOnClickListener(repeatButtonClick);
        mBroadcast.setOnClickListener(broadcastButtonClick);

        lv_audio_list=(ListView)findViewById(R.id.lv_audio_list);

		PlaybackService.addCallback(playerCallback);
        
		displayPlayButton();
        if (PlaybackService.episode != null){
        	Player p=PlaybackService.player;
			// states 0 and 1 are the playing and paused states
			if (p != null && (p.state == 0 || p.state == 1)){
				displayProgress(p.getDuration(), PlaybackService.player.getCurrentPosition(), PlaybackService.player.getBufferPercents());
			}
			else{
				// When the player is absent or in any other state, the progress comes from the
				// saved episode length and PlaybackService.position. positionOverride is set so
				// the poll will not overwrite this position with the player's own until the player
				// gets within 5 of it.
				int d=(int) PlaybackService.episode.duration;
				int pos = PlaybackService.position;
				displayProgress(d, pos, 0);
				positionOverride=pos;
			}
        	showPlayerControls(true);
        }
        else{
        	showPlayerControls(false);
		}

		displayListData();
        scrollToCurrentAudioDelayed(false);
        TextView description=(TextView) findViewById(R.id.description);
        description.setMovementMethod(ScrollingMovementMethod.getInstance()); 
    }

	/**
	 * Builds the queue adapter over PlaybackService.audios. If there is no queue, nothing is bound
	 * and notifyList stays a no-op. Any failure, including the cast to DragSortListView, is
	 * reported and shown as a long toast instead of crashing onCreate.
	 */
	private void displayListData() {
		try {
			if (PlaybackService.audios == null)
				return;
			audioListAdapter = new AudioListAdapter(this, PlaybackService.source);
			audioListAdapter.displayNewData(PlaybackService.audios);
			audioListAdapter.fromPlayer = true;
			audioListAdapter.downloadStates = KApplication.db.getDownloadStates();
			lv_audio_list.setAdapter(audioListAdapter);
			lv_audio_list.setOnItemClickListener(listClickListener);
			((DragSortListView) lv_audio_list).setDropListener(dropListener);
		} catch (Exception e) {
			Helper.reportError(e);
			Toast toast = Toast.makeText(getApplicationContext(),
					e.getMessage(), 1);
			toast.show();
			e.printStackTrace();
		}
	}

	private AudioListAdapter audioListAdapter;
	private DragSortListView.DropListener dropListener=new DragSortListView.DropListener() {

		// from and to are positions in the displayed list. Removing first and then inserting at to
		// gives the final index: for [A,B,C] with from=0 and to=2, removing A leaves [B,C], and
		// inserting at 2 gives [B,C,A]. The shared PlaybackService.audios list is reordered in
		// place, so the service sees the new order.
		@Override
		public void drop(int from, int to) {
			if (from==to)
				return;
			Audio audio=PlaybackService.audios.get(from);
			PlaybackService.audios.remove(from);
			PlaybackService.audios.add(to,audio);
			audioListAdapter.displayNewData(PlaybackService.audios);

		}
	};

    AudioClickHelper audioHelper=new AudioClickHelper(this,null);
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			try{
				// The position indexes the adapter's own list, which is the one shown in the rows.
				ArrayList<Audio> audios = audioListAdapter.audios;
				Audio audio = audios.get(position);
				// A podcast gets the podcast menu only when it has a non-empty url. Any other
				// podcast falls through to the ordinary audio context menu.
				if (audio.isPodcast()) {
					String url = audio.url;
					if (url != null && url.length() > 0) {
						audioHelper.createPodcastMenu(audio, audios, PlaybackService.source, null, null, null);
						return;
					}
				}
				// An item counts as the user's own when its owner_id equals the session's mid
				// parsed as a long. A parse failure lands in the catch below.
				boolean is_my_list = audio.owner_id == Long.parseLong(KApplication.session.getMid());
				audioHelper.CreateContextMenu(audio, is_my_list, audios, false, null, true, false, PlaybackService.source, 0, null, null, null, false, true, false, false);
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}		
	};
    
    
    View.OnClickListener playButtonClick=new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
        	// The player's state decides the click. With no player, or in state 1, 4 or 2,
        	// playback starts or resumes. In state 0 it pauses. Any other state does nothing.
        	Player p=PlaybackService.player;
            if ( p == null){
            	playAudio();
            	return;
            }
        	if (p != null && (p.state == 1 || p.state == 4 || p.state == 2)){
        		playAudio();
        		return;
        	}
        	if (p != null && p.state == 0){
        		pauseAudio();
        		return;
        		
        	}
        }
    };

	View.OnClickListener nextButtonClick=new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			onNext();
		}
	};

	private void onNext() {
		Intent i=new Intent(PlayerActivity.this, PlaybackService.class);
		i.setAction("next");
		startService(i);
	}

	View.OnClickListener previousButtonClick=new View.OnClickListener(){
		@Override
        public void onClick(View v)
        {
			Intent i=new Intent(PlayerActivity.this, PlaybackService.class);
            i.setAction("previous");
            startService(i);
        }
    };
    
    View.OnClickListener shuffleButtonClick=new View.OnClickListener(){
		@Override
        public void onClick(View v)
        {
	    	// The flag is toggled before the icon and widgets are refreshed and before
	    	// PlaybackService.changeShuffleState runs, so every later step sees the new value. The
	    	// list is then redrawn and smoothly scrolled to the current episode's index in
	    	// PlaybackService.audios.
	    	PlaybackService.is_shuffle=!PlaybackService.is_shuffle;
			updateShuffleButton();
	    	onChangeShuffleState();
			PlaybackService.changeShuffleState();
			notifyList();
			scrollToCurrentAudio(true);
        }
    };

	private void updateShuffleButton() {
		// Returns early when mShuffle is still null, that is before the button is looked up in
		// onCreate.
		if (mShuffle==null)
			return;
		boolean is_shuffle=PlaybackService.is_shuffle;
		if (BaseActivity.IsCustomTheme)
			mShuffle.setBackgroundDrawable(ColorTheme.getColorTheme().getFloatingActionButtonBgDrawable());
		else
			mShuffle.setBackgroundResource(ThemeColorsHelper.getFloatingActionButtonBg());
		mShuffle.setImageResource(is_shuffle ? R.drawable.player_shuffle_check_button_white : R.drawable.player_shuffle_button_white);
	}

	protected void onChangeShuffleState() {
    	KateWidgetAudio.updateAll(this);
	}


    Player.PlayerCallback playerCallback=new Player.PlayerCallback(){
		public void onPrepared(){
		  	  Log.i("Kate.PlayerActivity", "onPrepared");
		  	  displayPlayButton();
		    }
		    public void onCompletion(){
		    	Log.i("Kate.PlayerActivity", "onCompletion");
		  	  displayPlayButton();
		    }
		    public void onError(){
				// The duration text is replaced with an unavailable message. It stays until the
				// next displayProgress or displayEpisode overwrites it.
				duration.setText(R.string.title_content_is_not_available);
		        Log.i("Kate.PlayerActivity", "onError");
		  	  displayPlayButton();
		    	notifyList();
		    }
		    
		    public void onStartBuffering(){
				duration.setText(R.string.title_audio_buffering);
		    }

	// A new episode needs the header refreshed and the list redrawn. The scroll is delayed 300 ms
	// through scrollToCurrentAudioDelayed.
	@Override
	public void onNextEpisode() {
		displayEpisode();
		notifyList();
		scrollToCurrentAudioDelayed(true);
	}

	@Override
	public void onStateChanged() {
		displayEpisode();
		displayPlayButton();
		notifyList();
	}
  };

	@SuppressLint("SetTextI18n")
	private void displayEpisode() {
		if (PlaybackService.episode == null)
			return;
		TextView artist = (TextView) findViewById(R.id.title);
		// While an ad plays, the title shows the ad label and the description is blanked, whatever
		// the episode holds.
		if (!PlaybackService.ad_playing){
			if (PlaybackService.episode.isPodcast())
				artist.setText(getString(R.string.podcast) + ": " + PlaybackService.episode.artist);
			else
				artist.setText(PlaybackService.episode.artist);
		}
		else {
			artist.setText(R.string.ad);
		}

		duration = (TextView) findViewById(R.id.duration);
		duration.setText(Helper.getDurationTextBySeconds(PlaybackService.episode.duration));

		TextView desc = (TextView) findViewById(R.id.description);
		if (!PlaybackService.ad_playing)
			desc.setText(PlaybackService.episode.title);
		else
			desc.setText("");
	}
    
    public void startTimer(){
		handler.postDelayed(task, 1000);
	}
    
    /**
     * The poll skips the redraw when there is no player, when the state is other than 0 or 1, when
     * there is no episode, or when the duration is 0. The finally block still reschedules it, so
     * polling continues every second until onDestroy.
     */
    Runnable task=new Runnable(){
		@Override
        public void run(){
			try {
				if (PlaybackService.player == null)
					return;
				
				if (PlaybackService.player.state != 0 && PlaybackService.player.state != 1)
					return;
				
				if (PlaybackService.episode==null)
					return;

				final int d=PlaybackService.player.getDuration();
				final int pos=PlaybackService.player.getCurrentPosition();
				final int buff=PlaybackService.player.getBufferPercents();
                if (d==0)
                	return;

				// after a seek, wait until the player reports a position close to the requested one
				if (positionOverride!=-1) {
					int diff = Math.abs(pos - positionOverride);
					if (diff > 5)
						return;
					positionOverride = -1;
				}
                
                // The values are read first, and the views are updated only through runOnUiThread.
                runOnUiThread(new Runnable(){
                	@Override
                    public void run(){
                        displayProgress(d, pos, buff);
                    }
                });
			} finally {
                handler.postDelayed(task, 1000);
            }
        }
    }; 
    
    @Override
	public void onDestroy(){
    	// The callback and the pending poll are both removed here. The static PlaybackService
    	// would otherwise keep calling into this destroyed activity.
    	PlaybackService.removeCallback(playerCallback);
        handler.removeCallbacks(task);
		lv_audio_list = null;
		audioListAdapter = null;
		audioHelper.destroy();
		audioHelper = null;
		super.onDestroy();
    }
    
    @SuppressLint("SetTextI18n")
	private void displayProgress(int d, int pos, int buff){
    	duration.setText(Helper.getDurationTextBySeconds(pos)+" / "+Helper.getDurationTextBySeconds(d));
		seekBar.setMax(d);
		seekBar.setProgress(pos);
		// Secondary progress is the buffered share of the duration. For d=200 and buff=50,
		// (200/100)*50 = 100, which marks half the bar.
		seekBar.setSecondaryProgress((int) ((double)d/100*(double)buff));
    }
    
    private void displayPlayButton(){
		Player p=PlaybackService.player;
		// The pause icon is shown for states 0, 5 and 3. All other states, and a missing player,
		// show the play icon.
		if ( p != null && (p.state == 0 || p.state == 5 || p.state == 3)){
			mPlay.setImageResource(player_pause_button);
			Log.i("Kate.PlayerActivity", "Display Pause");
		}
		else{
			mPlay.setImageResource(player_play_button);
			Log.i("Kate.PlayerActivity", "Display Play");
		}
		mPlay.setContentDescription(getText(R.string.play_video)+" "+getText(R.string.pause));
    }
    
    private void pauseAudio()
    {
        Intent i=new Intent(this, PlaybackService.class);
        i.setAction("pause");
        startService(i);
        Log.i("Kate.PlayerActivity", "pauseAudio");
        // The icon changes immediately, without waiting for the service's state callback.
        mPlay.setImageResource(player_play_button);
    }
    
    private void playAudio()
    {
    	showPlayerControls(true);
       // A fresh "play" is sent only when the activity was not opened from the notification and
       // there is no current episode. Otherwise "resume" is sent, and any saved non-zero position
       // becomes positionOverride, so the poll waits until the player reaches it.
       if(!from_notification && PlaybackService.episode==null) {
			Intent i = new Intent(this, PlaybackService.class);
			i.setAction("play");
			startService(i);
			mPlay.setImageResource(player_pause_button);
	   } else {
		   Intent i = new Intent(this, PlaybackService.class);
		   i.setAction("resume");
		   startService(i);
		   mPlay.setImageResource(player_pause_button);
		   if (PlaybackService.position != 0)
			   positionOverride = PlaybackService.position;


	   }
    }

	/**
	 * -1 means no pending target. Any other value is a position that the poll must see the player
	 * approach within 5 before it redraws progress.
	 */
	int positionOverride = -1;
  
    
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
	        // Seeking happens only when the finger is released, and only in state 0 or 1 while no
	        // ad is playing. The requested progress is kept in positionOverride so the bar does
	        // not snap back while the seek completes.
	        int i=seekBar.getProgress();
	        if (PlaybackService.player==null)
	        	return;
			if (PlaybackService.player.state != 1 && PlaybackService.player.state != 0)
				return;
			
			if (PlaybackService.ad_playing)
				return;
			PlaybackService.player.seek(i);
			positionOverride = i;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};
	
	private void showPlayerControls(boolean show){
		seekBar.setVisibility(show?View.VISIBLE:View.GONE);
	}
	
	private void notifyList(){
		// Does nothing until displayListData has bound an adapter, which happens only if a queue
		// exists.
		if (lv_audio_list.getAdapter()==null)
			return;
		((BaseAdapter)lv_audio_list.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	  // The menu is cleared and rebuilt each time it opens, so the lyrics item appears only while
	  // the current episode has a positive lyrics_id.
	  menu.clear();
	  fillMenuItems(menu);
	  return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
    	Audio a=PlaybackService.episode;
    	if (a!=null && a.lyrics_id!=null && a.lyrics_id>0)
    		menu.add(0,8,1019,R.string.label_song_text);
    	// Item ids 8 and 9 must match the cases in onOptionsItemSelected.
    	menu.add(0,9,1021,R.string.label_search_artist);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
		case 8: 
			showSongText();
			return true;
		case 9: 
			Audio a=PlaybackService.episode;
			if (a!=null)
				AudioClickHelper.searchSongArtist(this, a.artist);
			return true;
      }
      return super.onOptionsItemSelected(item);
    }

	private void showSongText() {
		if (PlaybackService.episode==null)
			return;
	    Intent i1=new Intent(this, LyricsActivity.class);
	    i1.putExtra("com.elvaza.kate.lyrics_id", PlaybackService.episode.lyrics_id);
		i1.putExtra("audio_id", PlaybackService.episode.aid);
		i1.putExtra("owner_id", PlaybackService.episode.owner_id);
	    startActivity(i1);
	}
	
    protected void onChangeRepeatState() {
    	KateWidgetAudio.updateAll(this);
	}
	
	private void scrollToCurrentAudio(final boolean smooth) {
		if (isFinishing())
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (PlaybackService.audios == null)
						return;
					if (PlaybackService.episode == null)
						return;
					// indexOf depends on Audio's equality. When the episode is not in the queue,
					// no scroll happens. Errors are reported rather than thrown, because this runs
					// from posted callbacks.
					int cur = PlaybackService.audios.indexOf(PlaybackService.episode);
					if (cur == -1)
						return;
					if (smooth)
						lv_audio_list.smoothScrollToPosition(cur);
					else
						lv_audio_list.setSelection(cur);
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		});
	}

	private void scrollToCurrentAudioDelayed(final boolean smooth){
	    handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				scrollToCurrentAudio(smooth);
			}
	    }, 300);
	}

	private android.view.View.OnClickListener repeatButtonClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Repeat mode cycles 0, 1, 2 and back to 0. For example, from 2 the increment gives 3,
			// which wraps to 0. The value is persisted before the icon and widgets are refreshed.
			int r=getRepeat(PlayerActivity.this);
			r++;
			if (r>2)
				r=0;
			setRepeat(PlayerActivity.this, r);
			updateRepeatButton();
			onChangeRepeatState();
		}
	};

	private android.view.View.OnClickListener broadcastButtonClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AudioBroadcast.showBroadcastDialog(PlayerActivity.this);
		}
	};

	private void updateRepeatButton() {
		int r=getRepeat(PlayerActivity.this);
		// Mode 1 maps to the repeat-one icon and mode 2 to the repeat-all icon. Any other stored
		// value shows the inactive icon.
		int id=r==1 ? player_repeat_button : (r==2 ? player_repeat_button_all : player_repeat_button_inactive);
		mRepeat.setImageResource(id);
	}
	
	public void updateBroadcastButton(){
		boolean enabled= AudioBroadcast.isEnabled();
		int color=enabled ? player_broadcast_button : player_broadcast_button_inactive;
		mBroadcast.setColorFilter(color);
	}

	public static int getRepeat(Context context){
		SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when the preference has never been written.
		return sp.getInt(context.getString(R.string.key_player_repeat), 0);
	}
	public static void setRepeat(Context context, int value){
		SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(context.getString(R.string.key_player_repeat), value).apply();
	}

	@Override
	public void onStart(){
		super.onStart();
		// Each time the activity becomes visible, the rows are redrawn so they match the current
		// PlaybackService state.
		notifyList();
	}

}
