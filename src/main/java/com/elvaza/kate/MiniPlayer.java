/*
 * A compact player bar that mirrors the static PlaybackService state: it shows the current
 * episode, toggles play and pause by sending action intents to the service, opens PlayerActivity
 * on tap and hides itself on close. On construction it registers a callback with PlaybackService
 * so that player events refresh the text, the button and the visibility. A Handler polls once a
 * second and moves the seek bar while the player state is 0 or 1. Dragging the bar seeks the
 * player in those states when no ad is playing. Polling ends once the hosting Activity is
 * finishing or destroyed.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SeekBarHelper;

import su.ynd.kate81.R;

public class MiniPlayer extends FrameLayout {

    ImageButton mPlay;
    SeekBar seekBar;
    /**
     * The Handler binds to the looper of the thread that builds the view, so the timer runs there.
     */
    Handler handler = new Handler();
    /**
     * Drawable ids are picked by theme in init and reused for every button update.
     */
    int player_play_button,player_pause_button;
    /**
     * Cleared by the close button; while false, onStateChanged no longer makes the bar visible.
     */
    boolean is_active = true;

    View.OnClickListener playButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(PlaybackService.player==null){
                playAudio();
                return;
            }
            // States 1, 4 and 2 resume playback and state 0 pauses; a click in any other state
            // does nothing.
            if(PlaybackService.player!=null && (PlaybackService.player.state==1 || PlaybackService.player.state==4 || PlaybackService.player.state==2)){
                playAudio();
            } else if(PlaybackService.player!=null && PlaybackService.player.state==0){
                pauseAudio();
            }
        }
    };

    private OnClickListener miniPlayerClick = new OnClickListener() {
        @Override
        public void onClick(View v){
            getContext().startActivity(new Intent(getContext(),PlayerActivity.class));
        }
    };

    private View.OnClickListener closePlayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setActive(false);
        }
    };

    Player.PlayerCallback playerCallback =new Player.PlayerCallback(){
        @Override
        public void onPrepared() {
            displayPlayButton();
        }

        @Override
        public void onCompletion() {
            displayPlayButton();
        }

        @Override
        public void onStartBuffering() {
        }

        @Override
        public void onError() {
            displayPlayButton();
        }

        @Override
        public void onNextEpisode() {
            // Child 0 is the layout inflated in init, the only child this view adds.
            displayEpisode(MiniPlayer.this.getChildAt(0));
        }

        @Override
        public void onStateChanged() {
            // The bar is only ever shown here, never hidden, so a hidden bar returns on the next
            // state change if it is still active.
            if(is_active && PlaybackService.episode!=null)
                setVisibility(VISIBLE);
            displayEpisode(MiniPlayer.this.getChildAt(0));
            displayPlayButton();
        }

    };

    public MiniPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LeakDetector.getInstance().monitorObject(this);

        LayoutInflater vi = LayoutInflater.from(context);
        // The layout is inflated without a parent and then added, so it becomes child 0 for the
        // callbacks.
        View v = vi.inflate(R.layout.mini_player, null, false);
        addView(v);

        if(ThemeColorsHelper.isLightTheme()){
            player_play_button=R.drawable.player_play_button_grey;
            player_pause_button=R.drawable.player_pause_button_grey;
        } else {
            player_play_button=R.drawable.player_play_button_white;
            player_pause_button=R.drawable.player_pause_button_white;
        }

        mPlay=v.findViewById(R.id.btn_play_pause);
        mPlay.setOnClickListener(playButtonClick);
        findViewById(R.id.open_player).setOnClickListener(miniPlayerClick);
        findViewById(R.id.close_player).setOnClickListener(closePlayerClick);

        // Initial visibility depends only on whether an episode is loaded.
        if(PlaybackService.episode!=null){
            setVisibility(VISIBLE);
            displayPlayButton();
            displayEpisode(v);
        } else {
            setVisibility(GONE);
        }

        PlaybackService.addCallback(playerCallback);

        seekBar = findViewById(R.id.SeekBar01);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        SeekBarHelper.setSeekBarColor(seekBar, BaseActivity.Theme);

        if (PlaybackService.episode!=null) {
            // In states 0 and 1 the live player supplies the values; otherwise the stored duration
            // and position are shown with no buffered part.
            if(PlaybackService.player!=null && (PlaybackService.player.state==0 || PlaybackService.player.state==1)){
                //плеер запущен
                displayProgress(PlaybackService.player.getDuration(),PlaybackService.player.getCurrentPosition(),PlaybackService.player.getBufferPercents());
            } else {
                //плеер выключен, данные из статики
                displayProgress((int)PlaybackService.episode.duration,PlaybackService.position,0);
            }
        }

        // The first tick runs one second after construction.
        startTimer();
        v.findViewById(R.id.mini_artist).setSelected(true);
    }

    private void displayEpisode(View v){
        if(PlaybackService.episode==null)
            return;
        TextView artist_view = (TextView) v.findViewById(R.id.mini_artist);
        // While an ad plays, only the ad label is shown, in place of the artist and title.
        if(PlaybackService.ad_playing){
            artist_view.setText(R.string.ad);
            return;
        }
        String text = (PlaybackService.episode.artist + " - " + PlaybackService.episode.title);
        if (PlaybackService.episode.isPodcast()) {
            text = getContext().getString(R.string.podcast) + ": " + text;
        }
        artist_view.setText(text);
    }

    private void displayPlayButton(){
        // The pause icon shows for states 0, 5 and 3; this set differs from the one the click
        // handler checks.
        if(PlaybackService.player!=null && (PlaybackService.player.state==0 ||  PlaybackService.player.state==5 || PlaybackService.player.state==3)){
            mPlay.setImageResource(player_pause_button);
            mPlay.setContentDescription(getContext().getText(R.string.pause));
            Log.i("Kate.MiniPlayer", "Display Pause");
        } else {
            mPlay.setImageResource(player_play_button);
            mPlay.setContentDescription(getContext().getText(R.string.play_video));
            Log.i("Kate.MiniPlayer", "Display Play");
        }
    }
    
    private void pauseAudio(){
        Intent intent = new Intent(getContext(),PlaybackService.class);
        intent.setAction("pause");
        getContext().startService(intent);
        Log.i("Kate.MiniPlayer", "pauseAudio");

        // The icon changes at once without waiting for the service; later callbacks redraw it from
        // the real state.
        mPlay.setImageResource(player_play_button);
    }

    private void playAudio(){
        // With an episode loaded the service is asked to resume, otherwise to play; either way the
        // pause icon is shown right away.
        if(PlaybackService.episode!=null){
            Intent intent = new Intent(getContext(),PlaybackService.class);
            intent.setAction("resume");
            getContext().startService(intent);
            mPlay.setImageResource(player_pause_button);
        } else {
            Intent intent = new Intent(getContext(),PlaybackService.class);
            intent.setAction("play");
            getContext().startService(intent);
            mPlay.setImageResource(player_pause_button);
        }
    }

    /**
     * Passing true does not show the bar; it reappears on the next onStateChanged that finds an
     * episode.
     */
    public void setActive(boolean active){
        is_active = active;
        if(!active)
            setVisibility(GONE);
    }

    private void displayProgress(int duration,int position,int buffer_percents){
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        // Buffered progress is that percentage of the duration; for example, 200000 ms at 25
        // percent gives 50000.
        seekBar.setSecondaryProgress((int)(duration/100.0*buffer_percents));
    }

    public void startTimer(){
        handler.postDelayed(task, 1000);
    }

    Runnable task=new Runnable(){
        @Override
        public void run(){
            // Player values are read here and drawn through post on the view's queue; the finally
            // block reschedules the tick even after an early return.
            try {
                if(PlaybackService.player==null)
                    return;
                if( (PlaybackService.player.state!=0 && PlaybackService.player.state!=1) || PlaybackService.episode==null)
                    return;
                final int dur=PlaybackService.player.getDuration();
                final int pos=PlaybackService.player.getCurrentPosition();
                final int buf=PlaybackService.player.getBufferPercents();
                // A zero duration would set a zero max on the bar, so that tick is skipped.
                if(dur==0)
                    return;
                post(new Runnable(){
                    @Override
                    public void run(){
                        displayProgress(dur,pos,buf);
                    }
                });
            } finally {
                scheduleNextRun();
            }
        }
    };

    private void scheduleNextRun() {
        Context context = getContext();
        // The loop stops once the hosting Activity is finishing or destroyed (as on rotation, where
        // it does not finish). Any other context is reported and the loop keeps running.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                return;
            }
        } else {
            Helper.reportError(new Exception("Context " + context.getClass().toString()));
        }
        handler.postDelayed(task, 1000);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onStartTrackingTouch(SeekBar bar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Progress is in milliseconds because the bar's max is set to the duration.
            int ms=bar.getProgress();
            Player pl=PlaybackService.player;
            if(pl==null)
                return;
            // Outside states 0 and 1 or during an ad the drag is ignored, and the bar keeps the
            // dragged value until the next tick redraws it.
            if(pl.state!=0 && pl.state!=1)
                return;
            if(PlaybackService.ad_playing)
                return;
            PlaybackService.player.seek(ms);
        }
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

        }
    };

}
