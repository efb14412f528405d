/*
 * Wraps one MediaPlayer that plays music and voice message audio from a URL or local path, and
 * broadcasts state changes to a list of PlayerCallback listeners. play() resets the player,
 * optionally routes http sources through a local StreamProxy, and starts asynchronous preparation;
 * onPrepared then starts playback unless a background playback limit applies. state moves through
 * preparing, playing, paused, seek, stopped and error, and getDuration and getCurrentPosition
 * report 0 outside playing and paused. For voice messages a proximity wake lock is held while
 * playing, so the screen goes off when the sensor is covered. destroy() releases mp, the proxy,
 * the listeners and the wake lock.
 */
package com.elvaza.kate;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.ProxyManager;

import java.util.LinkedList;

import org.peltalia.android.news.StreamProxy;

//player for music and voice messages
public class Player implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Listener contract: a transition calls onStateChanged first, then the event-specific method
     * where one exists. onNextEpisode is not called from this class.
     */
    public static abstract class PlayerCallback {
        public abstract void onStateChanged();

        public abstract void onPrepared();

        public abstract void onCompletion();

        public abstract void onError();

        public abstract void onStartBuffering();
        public abstract void onNextEpisode();
    }

    /**
     * Values of the public state field; only PLAYING and PAUSED let getDuration and
     * getCurrentPosition query mp.
     */
    private static final int STATE_PLAYING = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_PREPARING = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_SEEK = 5;

    private MediaPlayer mp;
    public int state = STATE_STOPPED;
    /**
     * Data source last given to mp, which is the local proxy URL when a proxy is used; play
     * compares against it to detect a repeat request.
     */
    protected String current;
    /**
     * Raw list of PlayerCallback; each loop casts it.
     */
    LinkedList callbacks = new LinkedList();
    /**
     * 0 to 100; set to 100 for local sources, which need no network buffering, and updated by
     * onBufferingUpdate for streams.
     */
    private int bufferPercents = 0;
    StreamProxy proxy;
    /**
     * Playback rate, where 1 means normal; applied in onPrepared, or at once when playing or
     * paused.
     */
    float speed = 1f;
    public boolean isVoice = false;//set to true for voice messages
    PowerManager.WakeLock proximityWakeLock;

    /**
     * Leaves mp and callbacks unset; pause returns early when mp is null.
     */
    public Player() {
    }

    public Player(PlayerCallback callback) {
        callbacks.add(callback);
        mp = new MediaPlayer();
        mp.setOnErrorListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnInfoListener(this);
        mp.setOnSeekCompleteListener(this);

        // Keeps the CPU awake during playback, which needs the WAKE_LOCK permission.
        mp.setWakeMode(KApplication.current, PowerManager.PARTIAL_WAKE_LOCK);
    }

    public synchronized void pause() {
        // Ignored in error state, because onError has already reset mp.
        if (state == STATE_ERROR)
            return;
        if (mp == null)
            return;
        mp.pause();
        state = STATE_PAUSED;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
        releaseProximityWake();
    }

    public synchronized void play(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Log.i("Kate.Player", "before replace path: " + path);
        //replace https to http
        if (Session.isMusicOverHttp() && !path.contains("/psv4.vkuseraudio.net")) {
            path = path.replace("https://", "http://");
        }

        try {
            Log.i("Kate.Player", "after replace path: " + path);
            if (path.equals(current) || (proxy != null
                    && String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path).equals(current))) {
                // A paused request for the same source resumes instead of re-buffering; errored or
                // stopped ones fall through and reload.
                if (state == STATE_PAUSED) {
                    resume();
                    return;
                }
                //already playing, preparing or seeking the same file
                if (state != STATE_ERROR && state != STATE_STOPPED)
                    return;
            }
            // Any old proxy is stopped before a new source is set, whether or not a new proxy is
            // created.
            if (proxy != null)
                proxy.stop();
            if (ProxyManager.getEnabled() && path.startsWith("http")) {
                proxy = new StreamProxy();
                proxy.init();
                proxy.start();
                // The original URL becomes the path of a request to the local proxy.
                path = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path);
            }

            current = path;
            if (path.startsWith("http")) {
                bufferPercents = 0;
            } else {
                bufferPercents = 100;
            }

            state = STATE_PREPARING;//"preparing"
            for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
                callback.onStateChanged();
            }

            // reset returns mp to the idle state, the only state in which setDataSource is
            // allowed, whatever it was doing before.
            mp.reset();
            mp.setDataSource(path);

            for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
                callback.onStartBuffering();
            }
            // Returns immediately; onPrepared or onError follows later.
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e, path);
            state = STATE_ERROR;
            for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
                callback.onStateChanged();
            }
            for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
                callback.onError();
            }
        }
    }

    /**
     * Starts from the current position; mp must already be prepared, paused or completed.
     */
    public void resume() {
        mp.start();
        state = STATE_PLAYING;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
        acquireProximityWake();
    }

    /**
     * From the playback-completed state, MediaPlayer.start begins again at the start.
     */
    void repeat() {
        resume();
    }

    @Override
    public boolean onError(MediaPlayer playerr, int what, int extra) {
        Log.e("Kate.Player", "onError--->   what:" + what + "    extra:" + extra);

        state = STATE_ERROR;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
        // reset puts the player back to idle so a later play can set a new source.
        if (playerr != null)
            playerr.reset();
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onError();
        }
        releaseProximityWake();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercents = percent;
    }


    @Override
    public void onCompletion(MediaPlayer playerr) {
        Log.d("Kate.Player", "onCompletion called");
        state = STATE_STOPPED;//4

        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }

        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onCompletion();
        }
        releaseProximityWake();
    }

    /**
     * When the background limit is reached and no activity is visible, it only shows the toast and
     * returns, leaving state at PREPARING without starting; podcasts are exempt.
     */
    @Override
    public void onPrepared(MediaPlayer playerr) {
        //limit doesn't apply to podcasts
        if (!(PlaybackService.episode != null && PlaybackService.episode.isPodcast())
                && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
            BackgroundMusicCounter.toast();
            return;
        }

        // setVoiceSpeed only stores the speed while preparing, so it is applied here.
        if (speed != 1.0f) {
            setVoiceSpeedInternal();
        }
        acquireProximityWake();

        state = STATE_PLAYING;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
        Log.d("Kate.Player", "onPrepared called");
        Log.v("Kate.Player", "Duration:  ===>" + mp.getDuration());
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onPrepared();
        }
        // Playback starts only after listeners have seen PLAYING and onPrepared.
        mp.start();
    }

    /**
     * Stops only when playing, then releases mp; listeners get a final STOPPED and are then
     * cleared, so no later events reach them.
     */
    public void destroy() {
        if (state == STATE_PLAYING)
            mp.stop();
        state = STATE_STOPPED;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
        mp.release();
        if (proxy != null)
            proxy.stop();
        callbacks.clear();
        releaseProximityWake();
        // Nulled, so a later initWakeIfRequired would create a new lock.
        proximityWakeLock = null;
        Log.i("Kate.Player", "Player destroyed");
    }

    /**
     * Example: seek(90) asks for 90000 ms.
     */
    public synchronized void seek(int secconds) {
        Log.i("Kate.Player", "seeking to " + secconds);
        // Seconds are turned into milliseconds. onSeekComplete sets STATE_PLAYING or STATE_PAUSED
        // depending on whether the player is playing after the seek.
        mp.seekTo(secconds * 1000);
        state = STATE_SEEK;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
    }

    public synchronized int getDuration() {//method calls should be synchronized
        if (state != STATE_PLAYING && state != STATE_PAUSED)
            return 0;
        // Milliseconds are truncated to whole seconds, e.g. 185400 becomes 185.
        return mp.getDuration() / 1000;
    }

    public synchronized int getCurrentPosition() {
        if (state != STATE_PLAYING && state != STATE_PAUSED)
            return 0;
        return mp.getCurrentPosition() / 1000;
    }

    public void setAudioStreamType(int streamtype) {
        mp.setAudioStreamType(streamtype);
    }

    /**
     * Always stored; applied now only in PLAYING or PAUSED, otherwise at the next onPrepared.
     */
    public void setVoiceSpeed(float spd) {
        this.speed = spd;

        if (state == STATE_PLAYING || state == STATE_PAUSED)
            setVoiceSpeedInternal();
    }

    private void setVoiceSpeedInternal() {
        //method PlaybackParams.setSpeed() appeared in Android API 23
        if (Build.VERSION.SDK_INT < 23)
            return;
        try {
            // Reads the current params so only the speed changes; errors are reported, not
            // rethrown.
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("Kate.Player", "onInfo what=" + what + " extra=" + extra);
        // false tells MediaPlayer the info was not handled; it is only logged.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.i("Kate.Player", "onSeekComplete");
        // Whether playback continues after the seek decides between PLAYING and PAUSED.
        state = mp.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
        for (PlayerCallback callback : (LinkedList<PlayerCallback>) callbacks) {
            callback.onStateChanged();
        }
    }

    public void setVolume(float left, float right) {
        // If mp rejects the call in its current state, the error is reported with that state
        // instead of propagating.
        try {
            mp.setVolume(left, right);
        } catch (Exception ex) {
            ex.printStackTrace();
            Helper.reportError(ex, "state=" + state);
        }
    }

    public int getBufferPercents() {
        return bufferPercents;
    }

    /**
     * Creates the lock lazily and once, only for voice messages with speakerphone playback enabled
     * on API 21+; otherwise the lock stays null and acquiring and releasing do nothing.
     */
    private void initWakeIfRequired() {
        if (!isVoice)
            return;
        if (proximityWakeLock != null)
            return;
        if (!AttachmentsHelper.voiceOverSpeakerphoneEnabled())
            return;

        //proximity wake lock is only available since api level 21 (Android 5.0)
        if (Build.VERSION.SDK_INT < 21)
            return;

        try {
            PowerManager powerManager = (PowerManager) KApplication.current.getSystemService(Context.POWER_SERVICE);
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "kate:MessThrFra");
            // Not reference counted, so one release frees it no matter how many times resume or
            // onPrepared acquired it.
            proximityWakeLock.setReferenceCounted(false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void acquireProximityWake() {
        initWakeIfRequired();
        //wake lock limited to 20 minutes
        try {
            if (proximityWakeLock != null)
                proximityWakeLock.acquire(1200000L);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void releaseProximityWake() {
        // Releases only a held lock; called on pause, completion, error and destroy.
        if (proximityWakeLock != null && proximityWakeLock.isHeld())
            proximityWakeLock.release();
    }

}
