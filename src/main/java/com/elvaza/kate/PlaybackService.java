/*
 * Runs the app's background audio playback: it decides which track plays next, plays it, and
 * reports on it. Start commands ("play", "pause", "next", "previous", "resume",
 * "hide_notification") all arrive in handleStart, which calls play, pause, resume or the
 * next/previous helpers. Those helpers drive the shared static Player, keep the foreground
 * notification and RemoteControlClient up to date, and save the current track and position to
 * default SharedPreferences. Player events come back through playerCallback, which passes them on
 * to registered weakly held callbacks and moves the queue forward. While an in-stream ad is
 * playing, the static ad_playing flag sends those events to the ad SDK instead. Most state is
 * static: the queue, the current episode, the seek position and the source code, so other classes
 * can read or change it while no service instance exists.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.target.instreamads.InstreamAudioAd;
import com.my.target.instreamads.InstreamAudioAdPlayer;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.music.AudioFocusHelper;
import com.elvaza.kate.music.AudioFocusHelperInterface;
import com.elvaza.kate.music.MusicFocusable;
import com.elvaza.kate.music.MusicIntentReceiver;
import com.elvaza.utils.AudioAdCounter;
import com.elvaza.utils.AudioBroadcast;
import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.LastFmHelper;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.VkStatsReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import su.ynd.kate81.R;

@SuppressLint("InlinedApi")
public class PlaybackService extends Service {
    /**
     * Weak handle to the live instance, so pauseStatic can reach it without keeping a destroyed
     * service in memory; onCreate sets it and onDestroy clears it to null.
     */
    public static WeakReference service = null;

    /**
     * Created again in every onCreate, with ExoPlayer-backed or default playback depending on
     * useExo and exoEnabled. Static code such as trackAudioPlay guards against it being null.
     */
    public static Player player;
    static String CHANNEL_ID = "playback_channel_id";
    NotificationCompat.Builder notification_builder;
    /**
     * Play order that getNext, getPrevious and playNext(Audio) walk. When shuffle is on, this is a
     * shuffled copy of primary_audios, and changeShuffleState restores the original order from
     * primary_audios.
     */
    static ArrayList<Audio> audios;
    private static ArrayList primary_audios;
    static boolean is_shuffle;
    /**
     * Holds WeakReference entries wrapping Player.PlayerCallback, so a registered listener such as
     * a screen can be collected without calling removeCallback; every loop that fires events skips
     * entries that have been cleared.
     */
    private static ArrayList callbacks = new ArrayList();
    /**
     * Track currently loaded or last played. Static so restoreState can fill it in from
     * preferences before the service starts; it is also the track that play, resume and the
     * notification use.
     */
    public static Audio episode;
    /**
     * Seek target in the units player.getCurrentPosition returns; onPrepared seeks to it once and
     * then resets it to 0, so a saved or restored position applies to the next prepare only.
     */
    static int position = 0;
    /**
     * True from an ad's onLoad until its onNoAd, onError or onComplete; while set, playerCallback
     * hands completion and errors to the ad SDK, and the "play", "next" and "previous" commands
     * return early.
     */
    static boolean ad_playing = false;
    /**
     * Numeric code for where playback started; getSourceForAd and getSourceForAudio each map it to
     * their own label set, and codes they do not list fall back to "other" or "audios_user".
     */
    static int source = 0;

    /**
     * Wall-clock millis at the last play(); trackAudioPlay reports it divided by 1000, so a start
     * at 1,700,000,000,123 ms is sent as 1700000000.
     */
    private static long playback_start = 0;

    /**
     * Set only by pauseForCall; while true, pause() skips scheduling the delayed self-stop, so a
     * service paused by a phone call is not stopped.
     */
    private boolean pause_if_call = false;
    TestPhoneStateListener phoneListener;
    NoisyAudioStreamReceiver myNoisyAudioStreamReceiver;

    InstreamAudioAdPlayer.AdPlayerListener adPlayerListener;

    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;
    private RemoteControlClient mRemoteControlClientCompat;
    AudioFocusHelperInterface mAudioFocusHelper = null;
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused            // we have full audio focus
    }

    /**
     * Single listener given to the Player. Each method checks ad_playing first, because the ad and
     * the music share one player and ad events must not move the music queue forward.
     */
    Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
        @Override
        public void onPrepared() {
            try {
                // An ad file finishing its prepare must not consume the saved seek position or be
                // announced to the music listeners.
                if(ad_playing)
                    return;

                Log.i("Kate.PlaybackService", "onPrepared:position=" + position);
                // Prepare always restores full volume, in case focus loss had ducked it to 0.1 on
                // the previous track.
                player.setVolume(1.0f, 1.0f); //ducking off
                // Applies a position saved by saveState or restorePosition exactly once, e.g. a
                // restored value of 93000 seeks there and then becomes 0, so later tracks start at
                // the beginning.
                if (position != 0) {
                    Log.i("Kate.PlaybackService", "seeking");
                    player.seek(position);
                    position = 0;
                }
                for (Object callback : callbacks) {
                    if (((WeakReference) callback).get() != null)
                        ((Player.PlayerCallback) ((WeakReference) callback).get()).onPrepared();
                }
                // BackgroundMusicCounter counts only non-podcast playback, which is why every
                // musicStart in this class is guarded by isPodcast.
                if(!episode.isPodcast())
                    BackgroundMusicCounter.musicStart();
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }

        @Override
        public void onCompletion() {
            try {
                Log.i("Kate.PlaybackService", "onCompletion");
                // Lets the ad SDK move to its next banner or call onComplete, which then starts
                // the real track.
                if(ad_playing) {
                    adPlayerListener.onAdAudioCompleted();
                    return;
                } else {
                    BackgroundMusicCounter.musicStop();
                }
                for (Object callback : callbacks) {
                    if (((WeakReference) callback).get() != null)
                        ((Player.PlayerCallback) ((WeakReference) callback).get()).onCompletion();
                }
                // Reports the full duration rather than the live position, since the player has
                // reached the end.
                trackAudioPlay(episode.duration);

                LastFmHelper.sendBroadcastComplete(episode);
                boolean podcast = (episode != null) && episode.isPodcast();
                // When the background-listening limit is reached and no activity is visible, the
                // queue stops here instead of moving on. Repeat mode 1 replays the same track, and
                // any other mode goes to playNext, where mode 2 also wraps to the first track.
                if (!podcast // check only music audios
                        && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) { //limit and app is background
                    BackgroundMusicCounter.toast();
                } else if (1 == PlayerActivity.getRepeat(KApplication.current.getApplicationContext())) { //standard processing;
                    repeat();
                } else {
                    playNext();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }

        @Override
        public void onError() {
            // Ad errors are passed to the ad SDK, whose listener then falls back to the episode;
            // music errors drop the foreground notification, reset the seek position and release
            // focus.
            if(ad_playing) {
                adPlayerListener.onAdAudioError("Some error");
                return;
            } else
                BackgroundMusicCounter.musicStop();
            cancelNotification();
            for (Object callback : callbacks) {
                if (((WeakReference) callback).get() != null)
                    ((Player.PlayerCallback) ((WeakReference) callback).get()).onError();
            }
            position = 0;
            giveUpAudioFocus();
        }

        @Override
        public void onStartBuffering() {
            for (Object callback : callbacks) {
                if (((WeakReference) callback).get() != null)
                    ((Player.PlayerCallback) ((WeakReference) callback).get()).onStartBuffering();
            }
        }

        @Override
        public void onStateChanged() {
            notifyStateChanged();
        }

        @Override
        public void onNextEpisode() {

        }
    };


    private Handler mDelayedStopHandler = new Handler();
    /**
     * Runs 240000 ms (4 minutes) after stopServiceDelayed, and stops the service unless the player
     * is in state 0 or 3 by then. handleStart cancels it whenever a new command arrives.
     */
    Runnable delayedStopRunnable = new Runnable(){
        public void run() {
            Log.i("Kate.PlaybackService","message received");
            if(player.state!=0 && player.state!=3) {
                trackAudioPlay(null);
                stopSelf();
            }
        }
    };

    /**
     * Maps AudioFocusHelper events onto the player: gaining focus restores volume unless the
     * player is in state 2 or 4, and losing focus in state 0 either ducks to 0.1 or pauses,
     * depending on duckVolume.
     */
    MusicFocusable musicFocusable = new MusicFocusable() {
        @Override
        public void onGainedAudioFocus() {
            mAudioFocus = AudioFocus.Focused;

            if(player.state!=2 && player.state!=4) // restore volume after ducking
                player.setVolume(1.0f, 1.0f);
        }

        @Override
        public void onLostAudioFocus(boolean canDuck, boolean duckVolume) {
            // canDuck only sets the recorded focus state; the player's reaction comes from
            // duckVolume and happens only in state 0.
            mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

            // duck or pause media player with new focus settings
            if (player.state==0) {
                if (duckVolume) {// duck!
                    player.setVolume(0.1f, 0.1f);
                } else
                    pause();
            }
        }
    };

    /**
     * Sets up everything onDestroy later releases, in roughly reverse order: the player, the
     * call-state listener, the noisy-audio receiver, media-button and focus helpers, the audio
     * queue, and the local "start audio somewhere" receiver.
     */
    @Override
    public void onCreate() {
        Log.i("Kate.PlaybackService", "onCreate");
        super.onCreate();
        service = new WeakReference(this);
        // Exo playback needs both the device/API check and the "exo" preference, which defaults to
        // true.
        if(useExo() && exoEnabled()){
            player= new PlayerExo(playerCallback);
        } else {
            player = new Player (playerCallback);
        }

        //telephone state listener
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new TestPhoneStateListener();
        // Only call-state changes are requested; TestPhoneStateListener pauses on ringing or
        // off-hook.
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        //headset listener
        myNoisyAudioStreamReceiver=new NoisyAudioStreamReceiver();
        registerMyNoisyAudioStreamReceiver();

        //media button stuff

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), musicFocusable);

        KApplication.getAudioQueue().start();

        // Registered on LocalBroadcastManager, so it receives only in-process broadcasts;
        // onDestroy unregisters it from the same instance.
        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(startAudioSomewhereBroadcastReceiver, new IntentFilter("com.elvaza.kate.intent.action.start_audio_somewhere"));
    }

    /**
     * Posts the notification without making the service foreground; used after pause so the
     * notification stays up with a play button while the service can be stopped.
     */
    private void simpleDisplayNotification(Notification n) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(10, n); //same id with displayNotification
    }

    /**
     * Pauses only in state 0 and records that the pause came from a call, which both stops pause()
     * from scheduling the delayed stop and lets the IDLE handler clear the flag.
     */
    private void pauseForCall(){

        if(player.state==0) {
            pause_if_call =true;
            pause();
        }
    }
    /**
     * The given list becomes the unshuffled original, and audios gets its own ArrayList copy, so
     * shuffling never reorders primary_audios; shuffle is reset to off for every new list.
     */
    static void setAudios(ArrayList audios) {
        PlaybackService.primary_audios = audios;
        PlaybackService.audios = new ArrayList(PlaybackService.primary_audios);
        is_shuffle = false;
    }
    /**
     * Prunes cleared references first so the list does not grow with dead entries; registering the
     * same callback twice adds two entries, and both fire.
     */
    public static void addCallback(Player.PlayerCallback callback) {
        removeEmptyReferences();
        callbacks.add(new WeakReference(callback));
    }

    /**
     * Matches by identity and removes only the first matching entry; the loop breaks right after
     * removal, so the iterator is not advanced after the list changes.
     */
    public static void removeCallback(Player.PlayerCallback callback) {
        removeEmptyReferences();
        for(Object cb :callbacks){
            if(((WeakReference)cb).get()!=null) {
                if (((WeakReference) cb).get() == callback) {
                    callbacks.remove(cb);
                    break;
                }
            }
        }
    }

    /**
     * Uses an index and advances only when nothing was removed, because removal shifts the next
     * element into index i.
     */
    private static void removeEmptyReferences(){
        int i = 0;
        while (i < callbacks.size()) {
            if(((WeakReference)callbacks.get(i)).get()==null)
                callbacks.remove(i);
            else
                ++i;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent,startId);
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it; handleStart ignores null intents anyway.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent arg0) {
        // Control happens only through start intents and static members, so binding is not
        // supported.
        return null;
    }

    /**
     * Builds a preroll ad request with targeting taken from the current episode and the session,
     * wires it to the shared player, and loads it. The real track starts from the listener's
     * onNoAd, onError or onComplete, so playback continues whether or not an ad arrives.
     */
    private void initAd(){
        InstreamAudioAd ad = new InstreamAudioAd(69342, this);
        LeakDetector.getInstance().monitorObject(ad);

        ad.getCustomParams().setCustomParam("puid1", "596");
        ad.getCustomParams().setCustomParam("puid2", "1");
        ad.getCustomParams().setCustomParam("puid3", "1");
        // content_id has the form owner_aid, e.g. owner 5 and aid 77 give "5_77"; duration and
        // genre are added only when an episode is known, and genre only when it is non-zero.
        if(episode!=null)
            ad.getCustomParams().setCustomParam("content_id", episode.owner_id + "_" + episode.aid);
        if(KApplication.session!=null)
            ad.getCustomParams().setVKId(KApplication.session.getMid());
        if(episode!=null)
            ad.getCustomParams().setCustomParam("duration", Long.toString(episode.duration));
        if(episode != null && episode.track_genre_id != 0)
            ad.getCustomParams().setCustomParam("puid22", Integer.toString(episode.track_genre_id));

        BaseActivity.TargetingParams targeting = BaseActivity.getTargetingParams();
        if (targeting != null) {
            if (targeting.age != null)
                ad.getCustomParams().setAge(targeting.age);

            // Only non-null targeting values are sent; gender is remapped so a targeting value of
            // 2 is sent as 1 and any other value as 2.
            if (targeting.gender != null)
                ad.getCustomParams().setGender(targeting.gender == 2 ? 1 : 2);
        }

        // The ad plays through the same Player as the music, so duration and position come
        // straight from it. playerCallback's ad_playing checks send the player's completion and
        // errors back to the listener stored here.
        ad.setPlayer(new InstreamAudioAdPlayer() {
            @Override
            public float getAdAudioDuration() {
                return player.getDuration();
            }

            @Override
            public float getAdAudioPosition() {
                return player.getCurrentPosition();
            }

            @Override
            public Context getCurrentContext() {
                return PlaybackService.this;
            }

            @Override
            public void playAdAudio(Uri audioUri) {
                // The player is asked to play the ad URI, and the SDK is told the ad started
                // without waiting for onPrepared.
                player.play(audioUri.toString());
                adPlayerListener.onAdAudioStarted();
            }

            @Override
            public void setAdPlayerListener(AdPlayerListener listener) {
                adPlayerListener = listener;
                LeakDetector.getInstance().monitorObject(adPlayerListener);
            }

            @Override
            public void setVolume(float volume) {
            }

            @Override
            public void stopAdAudio() {
                //do nothing
            }
        });
        // Each initAd call creates a new listener, so the banner_started and progress flags apply
        // to one ad request only.
        ad.setListener(new InstreamAudioAd.InstreamAudioAdListener() {
            boolean banner_started = false;
            boolean progress_25_sent = false;
            boolean progress_50_sent = false;
            boolean progress_75_sent = false;

            // The flag is set before startPreroll so any player events from the ad are kept away
            // from the music queue.
            @Override
            public void onLoad(final InstreamAudioAd instreamAd) {
                trackAudioAd("received");
                PlaybackService.ad_playing = true;
                instreamAd.startPreroll();
            }

            // With no ad, playback continues with the current episode, or with the next queued
            // track if there is none; onError and onComplete below do the same.
            @Override
            public void onNoAd(String s, InstreamAudioAd instreamAd) {
                Log.i("PlaybackServiceAds", "onNoAd");
                PlaybackService.ad_playing = false;
                if(PlaybackService.episode!=null){
                    play(PlaybackService.episode);
                } else {
                    playNext();
                }
            }

            @Override
            public void onError(String s, InstreamAudioAd instreamAd) {
                Log.i("PlaybackServiceAds", "onError " + s);
                PlaybackService.ad_playing = false;
                if(PlaybackService.episode!=null){
                    play(PlaybackService.episode);
                } else {
                    playNext();
                }
            }


            @Override
            public void onBannerStart(InstreamAudioAd instreamAd, InstreamAudioAd.InstreamAudioAdBanner instreamAudioAdBanner) {
                trackAudioAd("started");
                banner_started = true;
                AudioAdCounter.adPlayed();
            }

            @Override
            public void onBannerComplete(InstreamAudioAd instreamAd, InstreamAudioAd.InstreamAudioAdBanner instreamAudioAdBanner) {
                trackAudioAd("completed");
            }

            // v is used as time left and v1 as the total, so elapsed is v1 - v. Example: v1 = 20,
            // v = 14 gives elapsed 6, which passes the 25% mark (5) but not 50% (10). Each mark is
            // reported once per ad.
            @Override
            public void onBannerTimeLeftChange(float v, float v1, InstreamAudioAd instreamAd) {
                float elapsed = v1 - v;
                // A zero total would make every threshold 0, so all three marks would fire at
                // once; returning early prevents that.
                if(v1 == 0)
                    return;
                if(elapsed >= v1 * 0.25  && !progress_25_sent) {
                    trackAudioAd("progress_25");
                    progress_25_sent = true;
                }
                if(elapsed >= v1 * 0.5 && !progress_50_sent){
                    trackAudioAd("progress_50");
                    progress_50_sent = true;
                }
                if(elapsed >= v1 * 0.75 && !progress_75_sent){
                    trackAudioAd("progress_75");
                    progress_75_sent = true;
                }
            }

            // An ad sequence that completes without any banner start is reported as an "error"
            // event, after playback has already moved on to the track.
            @Override
            public void onComplete(String s, InstreamAudioAd instreamAd) {
                PlaybackService.ad_playing = false;
                if(PlaybackService.episode!=null){
                    play(PlaybackService.episode);
                } else {
                    playNext();
                }
                if(!banner_started){
                    trackAudioAd("error");
                }
            }
        });
        // Bounds how long load() waits before the listener's onNoAd/onError path takes over.
        ad.setLoadingTimeout(5);
        ad.load();
        trackAudioAd("requested");
    }

    /**
     * Builds a one-element JSON array for VkStatsReporter, e.g. event "started" with source 5
     * gives [{"e":"audio_ad","event":"started","section":"my"}].
     */
    private void trackAudioAd(String event) {
        String str = "[{\"e\":\"audio_ad\",\"event\":\"%s\",\"section\":\"%s\"}]";
        VkStatsReporter.report(String.format(str, event, getSourceForAd()));
    }

    /**
     * The ad statistics use their own labels for the source codes; for example, code 7 is
     * "global_search" here but "search" in getSourceForAudio.
     */
    private static String getSourceForAd(){
        switch (PlaybackService.source){
            case 5:
                return "my";
            case 7:
                return "global_search";
            case 4:
                return "user_list";
            case 6:
                return "group_list";
            case 1:
                return "user_wall";
            case 2:
                return "group_wall";
            case 3:
                return "feed";
            case 10:
                return "user_status";
            case 11:
                return "group_status";
            case 9:
                return "im";
            case 13:
                return "recs";
        }
        return "other";
    }
    //Player dependent

    private void handleStart(Intent intent, int startId) {
        // The action checks are separate ifs, but each action string matches only one of them. Any
        // Throwable is reported rather than crashing the service.
        try {
            Log.i("Kate.PlaybackService", "handleStart");
            // A new command means the service is still needed, so a pending delayed stop is
            // cancelled before anything else.
            mDelayedStopHandler.removeCallbacks(delayedStopRunnable);
            if (intent == null || intent.getAction() == null)
                return;
            String action = intent.getAction();

            // Computed once from the episode before the command; the background limit below
            // applies only to non-podcast audio.
            final boolean podcast = (episode != null) && episode.isPodcast();

            if (action.equals("play")) {
                // A "play" during an ad is ignored, because the ad listener will start the track
                // itself.
                if(ad_playing)
                    return;
                // Limit reached while no activity is visible: show the toast and do not start
                // playback.
                if (!podcast && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
                    BackgroundMusicCounter.toast();
                    return;
                }
                position = 0;
                // Ads are skipped for episodes with a negative aid, for podcasts, and when
                // AudioAdCounter says no; otherwise initAd plays the track after the ad. "play"
                // also resets position, so it starts from the beginning.
                if((episode != null && episode.aid < 0) || podcast || !AudioAdCounter.shouldPlayAd()) {
                    if (episode != null)
                        play(episode);
                    else
                        playNext();
                } else {
                    initAd();
                }
            }
            if (action.equals("pause"))
                pause();
            if (action.equals("next")) {
                if(Build.VERSION.SDK_INT >=26)
                    displayNotification(true); //Work-around for background limitations: we should display foreground notification before next
                // This check comes after the foreground notification is shown, so the
                // startForeground call has already been made even when the command is ignored.
                if(ad_playing)
                    return;
                // The current track is counted as stopped before the limit check, so skipping does
                // not keep the background counter running.
                BackgroundMusicCounter.musicStop();
                if (!podcast && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
                    BackgroundMusicCounter.toast();
                    if (player.state==0)
                        pause();
                    // Only this start ID is stopped; a later command would keep the service alive.
                    stopSelf(startId);
                    return;
                }
                trackAudioPlay(null);
                // playNext returns false in state 3 or at the end of the queue; in both cases the
                // service stops for this command.
                if (!playNext())
                    stopSelf(startId);
            }
            if (action.equals("previous")) {
                if(Build.VERSION.SDK_INT >=26)
                    displayNotification(true); //Work-around for background limitations: we should display foreground notification before previous
                if(ad_playing)
                    return;
                BackgroundMusicCounter.musicStop();
                if (!podcast && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
                    BackgroundMusicCounter.toast();
                    if (player.state==0)
                        pause();
                    // Unlike "next", "previous" at the limit leaves the service running.
                    return;
                }
                trackAudioPlay(null);
                playPrevious();
            }

            if (action.equals("resume")) {
                if(Build.VERSION.SDK_INT >=26)
                    displayNotification(true); //Work-around for background limitations: we should display foreground notification before resume
                if (!podcast && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
                    BackgroundMusicCounter.toast();
                    stopSelf(startId);
                    return;
                }
                // resume stops the service itself when no episode is known.
                resume(startId);
            }

            // Closing the notification removes it, releases focus, pauses, saves the position and
            // schedules the delayed stop; shuffle is switched off without changing the current
            // queue order.
            if (action.equals("hide_notification")) {
                cancelNotification();
                giveUpAudioFocus();
                player.pause();
                BackgroundMusicCounter.musicStop();
                LastFmHelper.sendBroadcastPause(episode);
                saveState();
                stopServiceDelayed();
                is_shuffle = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }


    /**
     * Callers set the static episode before calling, since the queue event at the end reads the
     * static field rather than the parameter. A track with an empty or null URL is skipped with no
     * side effects.
     */
    private void play(Audio episode) {
        String episodeUri = getAudioUri(episode);
        if (TextUtils.isEmpty(episodeUri)) return;
        position = 0;
        // Recorded before playback so trackAudioPlay's start_time refers to this track.
        playback_start = System.currentTimeMillis();
        player.play(episodeUri);

        LastFmHelper.sendBroadcastStart(episode);
        saveState();
        displayNotification(true);
        AudioBroadcast.broadcastInThread(episode);
        tryToGetAudioFocus();
        updateRemoteControlClientData();
        // Only non-podcast tracks are reported to the audio queue, by their raw ID.
        if(!PlaybackService.episode.isPodcast()) KApplication.getAudioQueue().sendStartEvent(PlaybackService.episode.getRawId());
    }

    //track source
    static void trackAudioPlay(Long currentPosition){
        // Silently does nothing before any episode or player exists; it is static so it can run
        // from callbacks and the delayed stop alike.
        try {
            if (episode == null || player == null) return;
            // A null argument means "report up to now", taken from the player; onCompletion passes
            // the full duration instead.
            if (currentPosition == null)
                currentPosition = Long.valueOf(player.getCurrentPosition());
            // uuid is System.nanoTime(), so each report gets a value that is not quoted in the
            // JSON; audio_id has the same owner_aid form used for ads.
            String audio_string = String.format("[{\"e\":\"audio_play\",\"audio_id\":\"%s\",\"source\":\"%s\",\"uuid\":%s,\"duration\":%d,\"start_time\":%d}]", (episode.owner_id + "_" + episode.aid), getSourceForAudio(), System.nanoTime(), currentPosition, (playback_start / 1000L));
            VkStatsReporter.report(audio_string);
        } catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
    /**
     * Maps source codes to play-statistics labels; codes 10 and 11 both become "status", and codes
     * not listed, including 5, become "audios_user".
     */
    private static String getSourceForAudio(){
        switch (PlaybackService.source){
            case 7:
                return "search";
            case 6:
                return "audios_group";
            case 1:
                return "wall_user";
            case 2:
                return "wall_group";
            case 3:
                return "news";
            case 8:
                return "comments";
            case 9:
                return "messages";
            case 10:
            case 11:
                return "status";
        }
        return "audios_user";
    }

    /**
     * Same side effects as play() but reuses the prepared source through player.repeat(); it
     * honours the background limit just like the other start paths.
     */
    private void repeat() {
        if (episode == null) return;

        if (!episode.isPodcast() && BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) { //limit and app is background
            BackgroundMusicCounter.toast();
            return;
        }
        if(!episode.isPodcast())
            BackgroundMusicCounter.musicStart();
        player.repeat();
        LastFmHelper.sendBroadcastStart(episode);
        saveState();
        displayNotification(true);
        AudioBroadcast.broadcastInThread(episode);
        tryToGetAudioFocus();
        updateRemoteControlClientData();
    }

    private String getAudioUri(Audio episode) {
        if (episode == null) return null;
        String url = episode.url;
        if (url != null) {
            return url;
        } else  {
            return null;
        }
    }

    /**
     * Persists owner ID, aid and position so restoreState can reload the track after the process
     * dies; position is read only in state 0 or 1 and is otherwise saved as 0.
     */
    private void saveState() {
        if (episode == null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("audio_owner_id", episode.owner_id);
        editor.putLong("audio_id", episode.aid);
        int pos = 0;
        try {
            // Reading the position in other states can throw IllegalStateException, which is
            // reported and leaves pos at 0.
            if(player.state==0 || player.state==1)
                pos = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            Helper.reportError(e);
            e.printStackTrace();
        }

        Log.i("Kate.PlaybackService", "saving position=" + pos);
        editor.putInt("position", pos);
        // Also loads the static seek target, so the next prepare of this track resumes at this
        // point.
        position = pos;
        editor.apply();
    }

    /**
     * Does nothing if a track is already in memory; an aid of 0, the default when nothing was
     * saved, means there is nothing to restore.
     */
    public static void restoreState(Context context) {
        if (episode != null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long audio_id = settings.getLong("audio_id", 0);
        long audio_owner_id = settings.getLong("audio_owner_id", 0);
        if (audio_id == 0)
            return;

        episode = KApplication.db.fetchAudio(audio_id, audio_owner_id);
        restorePosition(context);
    }

    /**
     * Only sets the seek target; onPrepared applies it when the track is next prepared.
     */
    private static void restorePosition(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        position = settings.getInt("position", 0);
        Log.i("Kate.PlaybackService", "restorePosition:position=" + position);
    }
    /**
     * Continues from state 1 with player.resume, or restarts the stored URL in state 2 or 4; in
     * every case it then re-shows the foreground notification and asks for focus.
     */
    private void resume(int startId) {
        if (episode == null) {
            stopSelf(startId);
            return;
        }

        AudioBroadcast.broadcastInThread(episode);
        // States 1, 2 and 4 are checked independently; in any other state only the notification,
        // focus and counters are refreshed.
        if(player.state == 1) {
            player.resume();
            LastFmHelper.sendBroadcastResume(episode);
        }
        if(!episode.isPodcast())
            BackgroundMusicCounter.musicStart();
        if(player.state == 4 || player.state == 2)
            player.play(getAudioUri(episode));
        displayNotification(true);
        tryToGetAudioFocus();
        setPlayStateRemoteControlClient();
        if(!PlaybackService.episode.isPodcast()) KApplication.getAudioQueue().sendStartEvent(PlaybackService.episode.getRawId());
    }
    /**
     * Lets code without a service reference pause playback; it does nothing once the service is
     * destroyed or collected.
     */
    public static void pauseStatic()
    {
        if(service!=null && service.get() !=null)
            ((PlaybackService)service.get()).pause();
    }
    /**
     * Pausing takes the service out of foreground but keeps the notification, so the user can
     * resume from it.
     */
    private void pause() {
        try {
            player.pause();
            BackgroundMusicCounter.musicStop();
            LastFmHelper.sendBroadcastPause(episode);
            // stopForeground(false) keeps the notification; displayNotification(false) below
            // re-posts it under the same ID 10 so the button changes to play.
            stopForegroundWithNotification();
            if(!pause_if_call)//our pause
                stopServiceDelayed();
            // Saved after player.pause so the position stored is where playback stopped.
            saveState();
            if(episode!=null)
                displayNotification(false);
            setPauseStateRemoteControlClient();

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e,"state="+player.state);
        }
    }
    //Notification dependent

    private void displayNotification(boolean force_foreground) {

        // Builds the custom notification whose buttons send start commands back to this service.
        // force_foreground chooses between startForeground and a plain notify under the same ID
        // 10.
        Intent play_activity_intent;
        PendingIntent play_activity_pending_intent;
        Intent play_pause_intent;
        PendingIntent play_pause_pending_intent;
        Intent next_intent;
        PendingIntent next_pending_intent;
        Intent previous_intent;
        PendingIntent previous_pending_intent;
        Intent hide_intent;
        PendingIntent hide_pending_intent;

        // States 0, 3 and 5 show the pause button and a "pause" action; otherwise the button
        // resumes the known episode or, without one, sends "play".
        boolean play_pause_flag = player!=null && (player.state==0 || player.state==3 || player.state==5);

        try {

            play_activity_intent = new Intent(this, PlayerActivity.class);
            play_activity_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            play_activity_intent.putExtra("com.audioanywhere.from_notification", true);

            play_pause_intent=new Intent(this, PlaybackService.class);
            if(play_pause_flag)
                play_pause_intent.setAction("pause");
            else if(episode!=null)
                play_pause_intent.setAction("resume");
            else
                play_pause_intent.setAction("play");
            // All four service PendingIntents use request code 1, but their actions differ, so the
            // system keeps them as separate intents and does not merge them.
            play_pause_pending_intent = PendingIntent.getService(this, 1, play_pause_intent, 0);

            previous_intent=new Intent(this, PlaybackService.class);
            previous_intent.setAction("previous");
            previous_pending_intent = PendingIntent.getService(this, 1, previous_intent, 0);

            next_intent=new Intent(this, PlaybackService.class);
            next_intent.setAction("next");
            next_pending_intent = PendingIntent.getService(this, 1, next_intent, 0);

            hide_intent=new Intent(this, PlaybackService.class);
            hide_intent.setAction("hide_notification");
            hide_pending_intent = PendingIntent.getService(this, 1, hide_intent, 0);

            // Artist and title are filled in only when an episode exists; on API 21 and later, all
            // four button images are set explicitly.
            final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.audio_notifications_layout);
            if(episode!=null) {
                contentView.setTextViewText(R.id.notif_audio_artist, episode.artist);
                contentView.setTextViewText(R.id.notif_audio_title, episode.title);
            }
            if(Build.VERSION.SDK_INT <21){
                contentView.setImageViewResource(R.id.notif_audio_play_button, play_pause_flag ? R.drawable.player_pause_button2 : R.drawable.player_play_button2); //for 4.0
            } else {
                contentView.setImageViewResource(R.id.notif_audio_play_button, play_pause_flag ? R.drawable.player_pause_button2_v21 : R.drawable.player_play_button2_v21); //for 5.0
                contentView.setImageViewResource(R.id.notif_audio_previous_button, R.drawable.player_previous_button2_v21);
                contentView.setImageViewResource(R.id.notif_audio_next_button, R.drawable.player_next_button2_v21);
                contentView.setImageViewResource(R.id.close, R.drawable.close_notification_v21);
            }
            contentView.setOnClickPendingIntent(R.id.notif_audio_previous_button, previous_pending_intent);
            contentView.setOnClickPendingIntent(R.id.notif_audio_play_button, play_pause_pending_intent);
            contentView.setOnClickPendingIntent(R.id.notif_audio_next_button, next_pending_intent);
            contentView.setOnClickPendingIntent(R.id.close, hide_pending_intent);

            // The builder is reused between updates and cleared in onDestroy.
            if(notification_builder==null)
                notification_builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notification_builder.setSmallIcon(R.drawable.notification_play_icon)
                    .setContent(contentView);
            notification_builder.setContentIntent(PendingIntent.getActivity(this, 1, play_activity_intent, 0));
            notification_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification_builder.setCategory(Notification.CATEGORY_SERVICE);

            Notification n= notification_builder.build();
            // FLAG_NO_CLEAR stops the notification from being swiped away, so the close button,
            // which sends "hide_notification", is the way to dismiss it.
            n.flags |= Notification.FLAG_NO_CLEAR;

            // On API 26 and later the channel must exist before posting; creating it again with
            // the same ID does not add a duplicate.
            RegisterNotificationChannel();

            // Foreground mode keeps the service alive while playing; it is also used right after
            // next/previous/resume commands on API 26 and later.
            if(force_foreground) {
                startForeground(10, n);
                Log.i("Kate.PlaybackService", "start foreground state");
            }
            else
                simpleDisplayNotification(n);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Creates the low-importance channel under the shared CHANNEL_ID, with public lock-screen
     * visibility, on API 26 and later only.
     */
    private void RegisterNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = getString(R.string.title_audio_player);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes the notification together with foreground status, unlike
     * stopForegroundWithNotification.
     */
    private void cancelNotification(){
        stopForeground(true);
    }

    /**
     * Returns true only when a track was found and started. In repeat mode 2, reaching the end
     * wraps to the first track that is not restricted.
     */
    private boolean playNext() {
        // State 3 blocks moving forward; "next" then stops this start ID.
        if (player.state==3)
            return false;
        Audio episode = getNext();
        if (episode == null && 2==PlayerActivity.getRepeat(this)) {
            episode = getFirst();
        }
        if (episode == null) {
            // With no next track, an active player in state 0 or 3 keeps its foreground state;
            // otherwise the service leaves foreground and the delayed stop is scheduled.
            if(player.state!=0 && player.state!=3) {
                //if no next episode - leave foreground and stop later
                stopForegroundWithNotification();
                stopServiceDelayed();
            }
            return false;

        }
        // The static episode must be set before play(), because play reads the static field for
        // the queue event.
        PlaybackService.this.episode = episode;
        for (Object callback : callbacks) {
            if (((WeakReference) callback).get() != null)
                ((Player.PlayerCallback) ((WeakReference) callback).get()).onNextEpisode();
        }
        play(this.episode);
        return true;
    }

    /**
     * Leaves foreground but keeps the notification visible, which is used after pause or at the
     * end of the queue.
     */
    private void stopForegroundWithNotification() {
        stopForeground(false);
    }

    /**
     * Unlike playNext, there is no wrap-around; at the first playable track nothing happens.
     * Listeners are notified through onNextEpisode for both directions.
     */
    private void playPrevious() {
        Audio episode = getPrevious();
        if (episode == null) return;
        this.episode = episode;
        for (Object callback : callbacks) {
            if (((WeakReference) callback).get() != null)
                ((Player.PlayerCallback) ((WeakReference) callback).get()).onNextEpisode();
        }
        play(this.episode);
    }

    /**
     * Releases everything onCreate registered, and also the remote control client and audio focus,
     * then clears service so pauseStatic stops reaching this instance.
     */
    @Override
    public void onDestroy() {
        Log.i("Kate.PlaybackService", "onDestroy");
        LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(startAudioSomewhereBroadcastReceiver);
        KApplication.getAudioQueue().stop();
        mDelayedStopHandler.removeCallbacks(delayedStopRunnable);
        player.destroy();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener=null;
        unregisterMyNoisyAudioStreamReceiver();
        notification_builder=null;
        unregisterMediaButtonEventReceiver();
        giveUpAudioFocus();
        mAudioFocusHelper = null;
        RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        mRemoteControlClientCompat = null;
        mAudioManager = null;
        service=null;
        super.onDestroy();
    }

    /**
     * Reschedules rather than adds: any pending stop is removed before posting, so repeated pauses
     * give one stop 240000 ms after the last one.
     */
    protected void stopServiceDelayed()
    {
        mDelayedStopHandler.removeCallbacks(delayedStopRunnable);
        mDelayedStopHandler.postDelayed(delayedStopRunnable, 240000L);
    }

    /**
     * Finds the current track by aid and owner ID rather than by reference, then returns the first
     * later entry that AudioClickHelper does not restrict. Example: [A, B restricted, C] with A
     * current gives C; with C current it gives null.
     */
    Audio getNext() {
        if (audios == null || episode == null || audios.size() == 0) return null;
        for (int i = 0; i < audios.size(); i++) {
            if (((Audio) audios.get(i)).aid == episode.aid && ((Audio) audios.get(i)).owner_id == episode.owner_id) {
                for(int j=i+1;j<audios.size();j++){
                    Audio checked = (Audio) audios.get(j);
                    if(!AudioClickHelper.restricted(checked)){
                        return (Audio) audios.get(j);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Used only for wrap-around in repeat mode 2; restricted tracks are skipped, and a list of
     * only restricted tracks gives null.
     */
    Audio getFirst() {
        if (audios == null || audios.size() == 0) return null;
        for (int j=0;j<audios.size();j++) {
            Audio checked = (Audio) audios.get(j);
            if(!AudioClickHelper.restricted(checked)){
                return (Audio) audios.get(j);
            }
        }
        return null;
    }

    /**
     * Searches from the end for the current track, then walks backwards past restricted entries;
     * returns null at the start or when the current track is not in the list.
     */
    Audio getPrevious() {
        if (audios == null ||episode == null) return null;
        for (int i = audios.size() - 1; i >= 0; i--) {
            if (((Audio) audios.get(i)).aid == episode.aid && ((Audio) audios.get(i)).owner_id == episode.owner_id) {
                for(int j=i-1;j>=0;j--){
                    Audio checked = (Audio) audios.get(j);
                    if(!AudioClickHelper.restricted(checked)){
                        return (Audio) audios.get(j);
                    }
                }
                return null;
            }
        }
        return null;
    }
    /**
     * Call states 0, 1 and 2 are idle, ringing and off-hook; ringing and off-hook pause through
     * pauseForCall.
     */
    private class TestPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case 0:
                    Log.i("TestPhoneStateListener ", "IDLE");
                    // Going idle does not resume playback; it only clears the call-pause flag when
                    // the player is in state 1, so a later pause schedules the delayed stop again.
                    if(pause_if_call && player.state==1){
                        pause_if_call=false;
                    }
                    break;
                case 1:
                    Log.i("TestPhoneStateListener ", "RINGING");
                    pauseForCall();
                    break;
                case 2:
                    Log.i("TestPhoneStateListener ", "OFFHOOK");
                    pauseForCall();
                    break;
            }
        }
    }

    /**
     * Registration failures are reported instead of thrown, so service creation continues.
     */
    private void registerMyNoisyAudioStreamReceiver(){
        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
            Log.i("Kate.PlaybackService", "register myNoisyAudioStreamReceiver");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * caught and reported.
     */
    private void unregisterMyNoisyAudioStreamReceiver(){
        try {
            unregisterReceiver(myNoisyAudioStreamReceiver);
            Log.i("Kate.PlaybackService", "unregister myNoisyAudioStreamReceiver");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Pauses only in state 0 when audio output becomes noisy, for example when headphones are
     * unplugged, then tells listeners and the widget about the new state.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i("Kate.PlaybackService", "ACTION_AUDIO_BECOMING_NOISY");
                if(player.state==0) {
                    pause();
                    notifyStateChanged();
                }
            }
        }
    }

    /**
     * Fans state changes out to live callbacks and also refreshes every audio widget.
     */
    private void notifyStateChanged(){
        for (Object callback : callbacks) {
            if (((WeakReference) callback).get() != null)
                ((Player.PlayerCallback) ((WeakReference) callback).get()).onStateChanged();
        }
        KateWidgetAudio.updateAll(this);
    }
    /**
     * The receiver component is registered whenever focus is requested and unregistered when it is
     * given up or the service is destroyed.
     */
    private void registerMediaButtonEventReceiver() {
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
    }
    private void unregisterMediaButtonEventReceiver() {
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
    }
    /**
     * Creates the RemoteControlClient on first use, marks it as playing, and then sets the
     * supported keys and the track metadata.
     */
    private void updateRemoteControlClientData() {
        if (mRemoteControlClientCompat == null) {
            initRemoteControlClient();
        }
        setPlayStateRemoteControlClient();
        // The flags set here are play, pause, next, previous and stop.
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // Update the remote controls
        if(episode!=null) {
            // editMetadata(true) starts from empty metadata, so fields left over from the previous
            // track are not kept.
            mRemoteControlClientCompat.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, episode.artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, episode.title)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, episode.duration)
                    .apply();
        }
    }
    /**
     * Media-button presses from the remote control client are delivered as broadcasts to
     * MusicIntentReceiver.
     */
    private void initRemoteControlClient() {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
        mRemoteControlClientCompat = new RemoteControlClient(
                PendingIntent.getBroadcast(this /*context*/,
                        0 /*requestCode, ignored*/, mediaButtonIntent /*intent*/, 0 /*flags*/));
        RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
    }
    private void setPlayStateRemoteControlClient(){
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
    }
    private void setPauseStateRemoteControlClient(){
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }
    /**
     * Requests focus only when not already focused and the helper exists. The media-button
     * receiver is registered even when the request is denied.
     */
    void tryToGetAudioFocus() {
        try {
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
                mAudioFocus = AudioFocus.Focused;

            registerMediaButtonEventReceiver();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * The recorded state is reset only if the helper reports the abandon succeeded; the
     * media-button receiver is unregistered either way.
     */
    void giveUpAudioFocus() {
        try {
            if (mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            unregisterMediaButtonEventReceiver();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Applies is_shuffle, which the caller is expected to set first. Turning it on shuffles audios
     * and moves the current episode to index 0, so getNext goes through the shuffled rest; turning
     * it off copies the original order back from primary_audios.
     */
    static void changeShuffleState() {
        if (audios == null)
            return;
        if (is_shuffle) {
            Collections.shuffle(audios);
            // The move happens only when the list contains the current episode; otherwise the
            // shuffled order is used as is.
            if (episode != null && audios.contains(episode)) {
                audios.remove(episode);
                audios.add(0, episode);
            }
        } else {
            audios.clear();
            audios.addAll(primary_audios);
        }

    }

    /**
     * Queues the given audio directly after the current track, found by aid and owner ID, so it
     * plays next; if the current track is not in the list, the audio is appended at the end.
     */
    static void playNext(Audio audio) {
        if (audios == null ||episode == null || audios.size() == 0)
            return;
        for (int i = 0; i < audios.size(); i++) {
            if (((Audio) audios.get(i)).aid == episode.aid && ((Audio) audios.get(i)).owner_id == episode.owner_id) {
                audios.add(i + 1, audio);
                return;
            }
        }
        audios.add(audio);
    }

    /**
     * Removal uses Audio's equality; callbacks get onStateChanged so queue views can refresh, but
     * the widget is not updated here.
     */
    static void deleteFromQueue(Audio audio) {
        if (audios == null ||episode == null || audios.size() == 0)
            return;
        audios.remove(audio);
        for (Object callback : callbacks) {
            if (((WeakReference) callback).get() != null)
                ((Player.PlayerCallback) ((WeakReference) callback).get()).onStateChanged();
        }
    }

    /**
     * Exo playback is used on API 23 through 29, and on API 30 only for one device model; any
     * other API level always uses the default Player.
     */
    static boolean useExo() {
        if(Build.VERSION.SDK_INT==30){
            return Build.MODEL.equals("Mi A3");
        } else return Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <=29 ;
    }
    /**
     * Read from default SharedPreferences; a missing "exo" key counts as enabled.
     */
    static boolean exoEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("exo", true);
    }

    /**
     * When playback is reported to have started somewhere else, non-podcast playback in state 0 is
     * paused and the user is told with a long toast; without an episode or player it does nothing.
     */
    private final BroadcastReceiver startAudioSomewhereBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Kate.PlaybackService", "Start Audio Somewhere broadcast received");
            if (episode == null)
                return;
            if (player == null)
                return;
            if (episode.isPodcast())
                return;
            if(player.state == 0){
                PlaybackService.this.pause();
                Toast.makeText(KApplication.current, R.string.playback_started_on_another_device, Toast.LENGTH_LONG).show();
            }
        }
    };
}
