/*
 * Drives one ExoPlayer instance through Player's numeric states. play sets state 3 and prepares
 * with playWhenReady off. The ready event in onReady then starts playback, or after a seek (state
 * 5) restores playing or paused. Listener events and most public methods notify the callbacks
 * through setState.
 */
package com.elvaza.kate;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.ProxyManager;

import java.util.LinkedList;

import org.peltalia.android.news.StreamProxy;

/**
 * The music player on ExoPlayer, with the states and callbacks of Player (0 playing, 1 paused,
 * 2 error, 3 preparing, 4 stopped, 5 seeking). Call it on the thread that created it.
 */
public class PlayerExo extends Player {
    private final SimpleExoPlayer exo;

    public PlayerExo(PlayerCallback callback) {
        callbacks.add(callback);
        exo = new SimpleExoPlayer.Builder(KApplication.current).build();
        exo.setWakeMode(C.WAKE_MODE_NETWORK);
        exo.addListener(new com.google.android.exoplayer2.Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_READY also arrives after rebuffering in the middle of a track; onReady
                // ignores it then, because the state is 0 or 1.
                if (playbackState == com.google.android.exoplayer2.Player.STATE_READY)
                    onReady();
                else if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                    setState(4);
                    for (PlayerCallback c : callbacks())
                        c.onCompletion();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                error.printStackTrace();
                setState(2);
                for (PlayerCallback c : callbacks())
                    c.onError();
            }
        });
    }

    private LinkedList<PlayerCallback> callbacks() {
        // The loops run over a copy, so a callback may add or remove callbacks without breaking
        // the iteration.
        return new LinkedList<PlayerCallback>(callbacks);
    }

    private void setState(int state) {
        this.state = state;
        for (PlayerCallback c : callbacks())
            c.onStateChanged();
    }

    private void onReady() {
        if (state == 5) {
            setState(exo.getPlayWhenReady() ? 0 : 1);
            return;
        }
        // Only the first ready event after play continues past here; ready events while playing or
        // paused change nothing.
        if (state != 3)
            return;
        //limit doesn't apply to podcasts
        if (!(PlaybackService.episode != null && PlaybackService.episode.isPodcast())
                && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
            // Playback stays off and no state change is sent, so the state remains 3.
            exo.setPlayWhenReady(false);
            BackgroundMusicCounter.toast();
            return;
        }
        setState(0);
        for (PlayerCallback c : callbacks())
            c.onPrepared();
        // Callbacks see state 0 and onPrepared before the sound starts.
        exo.setPlayWhenReady(true);
    }

    @Override
    public synchronized void play(String path) {
        if (TextUtils.isEmpty(path))
            return;
        if (Session.isMusicOverHttp() && !path.contains("/psv4.vkuseraudio.net"))
            path = path.replace("https://", "http://");
        // Playing the current track again only resumes it when paused; after an error or a stop it
        // is prepared anew.
        if (path.equals(current) && state != 2 && state != 4) {
            if (state == 1)
                resume();
            return;
        }
        try {
            if (proxy != null)
                proxy.stop();
            // current keeps the path from before the proxy rewrite, so the comparison above
            // matches on the next call.
            current = path;
            if (ProxyManager.getEnabled() && path.startsWith("http")) {
                proxy = new StreamProxy();
                proxy.init();
                proxy.start();
                path = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path);
            }
            setState(3);
            for (PlayerCallback c : callbacks())
                c.onStartBuffering();
            // The track is prepared paused so that onReady decides whether to start it.
            exo.setPlayWhenReady(false);
            exo.setMediaItem(MediaItem.fromUri(path));
            exo.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e, path);
        }
    }

    @Override
    public synchronized void pause() {
        if (state == 2)
            return;
        exo.setPlayWhenReady(false);
        setState(1);
    }

    @Override
    public void resume() {
        exo.setPlayWhenReady(true);
        setState(0);
    }

    @Override
    void repeat() {
        exo.seekTo(0);
        resume();
    }

    @Override
    public void destroy() {
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        exo.release();
        // State 4 is sent before the callbacks are cleared, so the listeners learn that the player
        // stopped.
        setState(4);
        callbacks.clear();
    }

    @Override
    public synchronized void seek(int seconds) {
        exo.seekTo(seconds * 1000L);
        // State 5 lasts until the next ready event, where onReady returns to 0 or 1.
        setState(5);
    }

    @Override
    public synchronized int getDuration() {
        // Only the playing and paused states report a length, and an unknown duration gives 0.
        // Milliseconds become whole seconds: 215900 gives 215.
        if ((state != 0 && state != 1) || exo.getDuration() == C.TIME_UNSET)
            return 0;
        return (int) (exo.getDuration() / 1000);
    }

    @Override
    public synchronized int getCurrentPosition() {
        if (state != 0 && state != 1)
            return 0;
        return (int) (exo.getCurrentPosition() / 1000);
    }

    @Override
    public void setVoiceSpeed(float spd) {
        speed = spd;
        exo.setPlaybackParameters(new PlaybackParameters(spd));
    }

    @Override
    public void setVolume(float left, float right) {
        // ExoPlayer has a single volume, so the louder channel is used: (0.3, 0.8) sets 0.8.
        exo.setVolume(Math.max(left, right));
    }

    @Override
    public int getBufferPercents() {
        return exo.getBufferedPercentage();
    }
}
