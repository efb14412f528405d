/*
 * Drives music playback end to end. Setup opens the audio list, registers a 180-second length for
 * each track with Robolectric's media player shadow, taps the first row and forwards the resulting
 * service starts to a PlaybackService that is built on first use. Tests then act through the
 * player screen, the main screen's bar, the notification, media-button broadcasts, a second
 * session and the settings screen. They read the outcome from PlaybackService's static fields. Any
 * action that starts the service must be followed by deliver(), because started intents only queue
 * up until it hands them over, while pass() moves the main looper's clock so track ends and timers
 * fire.
 */
package com.elvaza.kate;

import static com.elvaza.kate.MediaTest.ME;
import static com.elvaza.kate.MediaTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.LoginLogic;
import com.elvaza.kate.audio_cache.AudioCache;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.BackgroundMusicCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import su.ynd.kate81.R;

/** Playback of my audio: the track tapped in the list, then the player screen, the notification, buttons and timers. */
public class PlayerTest extends AppTest {
    /**
     * Every track's media info is registered with this length in milliseconds (180000), and the
     * seek test expects the bar's maximum to be its 180 seconds, so both checks rest on this one
     * value.
     */
    private static final Duration TRACK = Duration.ofSeconds(180); // as long as the seed says
    /**
     * The audio list screen built in setup; the background-limit test pauses and stops it to take
     * it off the visible screens.
     */
    private ActivityController<AudioActivity2> screen;
    /**
     * Created lazily by deliver() from the first PlaybackService intent, so it stays null if
     * nothing ever started the service; stop() destroys it only when it exists.
     */
    private ServiceController<PlaybackService> service;
    /**
     * Pre-incremented before each startCommand, so the first command gets id 1 and each later one
     * a higher id.
     */
    private int startId;

    @Before
    public void playFirstTrack() {
        // setup() runs the screen through create, start and resume, so the list and its adapter
        // are filled before they are read.
        screen = Robolectric.buildActivity(AudioActivity2.class, MediaTest.audio(ME)).setup();
        ListView l = list(screen.get());
        MediaTest.shows(l, "Song One", "Song Two");
        AudioListAdapter tracks = (AudioListAdapter) l.getAdapter();
        // Each track URL gets a MediaInfo of (duration, preparation delay), here 180000 ms and 0,
        // so the shadow player can prepare that data source.
        for (Audio a : tracks.audios)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.url), new ShadowMediaPlayer.MediaInfo((int) TRACK.toMillis(), 0));
        // A freshly built row for position 0 is used, so the click reaches its button listener
        // without the list having laid out any rows.
        tracks.getView(0, null, l).findViewById(R.id.button).performClick();
        // The click only queues a service start; delivering it here means every test begins with
        // the service created and Song One loaded.
        deliver();
    }

    @After
    public void stop() {
        // Null when no intent ever reached PlaybackService, in which case there is nothing to
        // destroy.
        if (service != null)
            service.destroy();
    }

    /** Hands the service the commands the app sent it, as the system does. */
    private void deliver() {
        Intent i;
        // Loops until the application's queue of started services is empty, so a start issued
        // while an earlier command is handled is delivered in the same call.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (PlaybackService.class.getName().equals(i.getComponent().getClassName())) {
                // The service is created once, from the first intent, and reused for every later
                // command, so its state carries over between commands.
                if (service == null)
                    service = Robolectric.buildService(PlaybackService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
            }
        MediaTest.drain();
    }

    private void send(String action) {
        // Sends an explicit start that carries only an action string, queued like any start from
        // the app, then delivers it at once so the caller can assert straight away.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class).setAction(action));
        deliver();
    }

    private static void pass(Duration d) {
        // Advances the main looper's clock by d and runs everything scheduled up to then, which is
        // how the end of a track and the timers are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Reads the title of the service's current episode, a static field, so it can be checked at
     * any point after a delivery.
     */
    private static String playing() { return PlaybackService.episode.title; }

    /**
     * The player's state field; the tests compare it only with 0 and 1.
     */
    private static int state() { return PlaybackService.player.state; }

    /**
     * performClick runs the view's click listener synchronously on the test thread.
     */
    private static void click(PlayerActivity p, int id) { p.findViewById(id).performClick(); }

    @Test
    public void theTappedTrackPlaysOnceTheAdAskedForTurnsOutNone() {
        // no ad was played yet today, so play asks for one first; the stand-in has none
        assertEquals("Song One", playing());
        assertEquals(0, state());
        assertFalse(PlaybackService.ad_playing);
        // The player's current data source must end with the first track's path; the full URL is
        // passed as the failure message.
        assertTrue(PlaybackService.player.current, PlaybackService.player.current.endsWith("/f/a1_1.mp3"));
    }

    @Test
    public void thePlayerScreenPausesResumesAndSkips() {
        // An empty intent is enough: the screen still shows the playing track's artist and the
        // two-track list.
        PlayerActivity p = MediaTest.start(PlayerActivity.class, new Intent());
        assertEquals("The Band", ((TextView) p.findViewById(R.id.title)).getText().toString());
        assertEquals(2, ((ListView) p.findViewById(R.id.lv_audio_list)).getAdapter().getCount());
        // Each press queues a service start, so deliver() must run before state is read; one press
        // moves state from 0 to 1 and the next press moves it back to 0.
        click(p, R.id.btn_play_pause);
        deliver();
        assertEquals(1, state());
        click(p, R.id.btn_play_pause);
        deliver();
        assertEquals(0, state());
        // Next moves to Song Two, and the screen's title follows it, switching from The Band to
        // Singer.
        click(p, R.id.btn_next);
        deliver();
        assertEquals("Song Two", playing());
        assertEquals("Singer", ((TextView) p.findViewById(R.id.title)).getText().toString());
        // Previous from the second track returns to the first and leaves state at 0.
        click(p, R.id.btn_previous);
        deliver();
        assertEquals("Song One", playing());
        assertEquals(0, state());
    }

    @Test
    public void thePlayerScreenShowsTheLyricsOfTheTrackPlaying() {
        PlayerActivity p = MediaTest.start(PlayerActivity.class, new Intent());
        click(p, R.id.btn_next);
        deliver();
        // clickMenuItem selects the options item with id 8; the activity intent it starts is then
        // used to build the lyrics screen.
        shadowOf(p).clickMenuItem(8);
        TextView lyrics = MediaTest.start(LyricsActivity.class, shadowOf(p).getNextStartedActivity()).findViewById(R.id.tv_lyrics_text);
        // The lyrics text arrives asynchronously, so the check is polled with MediaTest.until
        // instead of being read once.
        MediaTest.until(() -> lyrics.getText().toString().equals("Oh oh oh"));
    }

    @Test
    public void aFinishedTrackRepeatsOrGivesWayToTheNext() {
        PlayerActivity p = MediaTest.start(PlayerActivity.class, new Intent());
        // With repeat pressed once, letting the full 180 s pass ends the track and it starts over:
        // same title, state 0.
        click(p, R.id.btn_repeat);
        pass(TRACK);
        assertEquals("Song One", playing());
        assertEquals(0, state());
        // Two more presses, three in all, change the mode so that the end of the track moves on to
        // Song Two.
        click(p, R.id.btn_repeat);
        click(p, R.id.btn_repeat);
        pass(TRACK);
        assertEquals("Song Two", playing());
        assertEquals(0, state());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndUnshuffleRestoresTheOrder() {
        PlayerActivity p = MediaTest.start(PlayerActivity.class, new Intent());
        // Moving to Song Two first shows that shuffle puts the current track, not the first list
        // entry, at index 0.
        click(p, R.id.btn_next);
        deliver();
        click(p, R.id.btn_shuffle);
        assertTrue(PlaybackService.is_shuffle);
        assertEquals("Song Two", PlaybackService.audios.get(0).title);
        // The queue still holds both tracks after shuffling.
        assertEquals(2, PlaybackService.audios.size());
        // Turning shuffle off restores the original order, with Song One first.
        click(p, R.id.btn_shuffle);
        assertEquals("Song One", PlaybackService.audios.get(0).title);
    }

    @Test
    public void theSeekBarMovesPlayback() {
        PlayerActivity p = MediaTest.start(PlayerActivity.class, new Intent());
        // Two seconds of looper time let the player start and the screen set up its bar before it
        // is read.
        pass(Duration.ofSeconds(2));
        SeekBar bar = p.findViewById(R.id.SeekBar01);
        // The bar counts whole seconds: its maximum equals 180, from the 180000 ms registered in
        // setup.
        assertEquals(TRACK.getSeconds(), bar.getMax());
        bar.setProgress(90);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // trigger the seek, as lifting a finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        MediaTest.drain();
        // Progress 90 on the bar becomes position 90 on the player.
        assertEquals(90, PlaybackService.player.getCurrentPosition());
    }

    @Test
    public void theMainScreenShowsThePlayingTrackAboveTheTabsAndItOpensThePlayer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle();
        MainActivity main = controller.get();
        ViewGroup screen = (ViewGroup) main.findViewById(R.id.bottom_tabs).getParent();
        // The bar is found by position, as the child just before the bottom tabs in their shared
        // parent, so the assertion also pins where it sits.
        View bar = screen.getChildAt(screen.indexOfChild(main.findViewById(R.id.bottom_tabs)) - 1);
        assertTrue(bar instanceof MiniPlayer && bar.isShown());
        // Artist and title are joined with " - ".
        assertEquals("The Band - Song One", ((TextView) bar.findViewById(R.id.mini_artist)).getText().toString());
        bar.findViewById(R.id.open_player).performClick();
        // The click starts PlayerActivity from the main screen.
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A screen destroyed without finishing, as on rotation, stops its bar's once-a-second refresh.
        MiniPlayer mini = (MiniPlayer) bar;
        // Pause, stop and destroy without finish(), the sequence a configuration change produces.
        controller.pause().stop().destroy();
        // Two seconds would cover at least one once-a-second refresh, so a task still posted would
        // show up in hasCallbacks.
        pass(Duration.ofSeconds(2));
        assertFalse(mini.handler.hasCallbacks(mini.task));
    }

    @Test
    public void theNotificationOpensThePlayerAndHidingItPauses() {
        // The first delivery in setup has already put the service in the foreground, under
        // notification id 10.
        assertEquals(10, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The content intent is a PendingIntent whose saved intent names PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // hide_notification goes through the same start-command path as any other action.
        send("hide_notification");
        // The service leaves the foreground, and state becomes 1, the same value the pause press
        // produces.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(1, state());
    }

    @Test
    public void aTrackStartedOnAnotherDeviceOfTheAccountPausesThisOne() {
        // A second Account with its own token from a direct login but the same mid backs an
        // independent Session, so its events come from outside this app's session.
        Account other = new Account();
        // logInDirect returns an array, and index 1 of it is used as the access token.
        other.access_token = (String) new LoginLogic().logInDirect(LOGIN, PASSWORD, null, null, Api.user_agent)[1];
        other.mid = MID;
        Session device = new Session(RuntimeEnvironment.getApplication(), other);
        // The start event is resent on every poll until state becomes 1, because the change
        // reaches the player asynchronously.
        MediaTest.until(() -> {
            call(c -> device.audioSendStartEvent("start", "1_3", c, null));
            return state() == 1;
        });
        // The same change shows the playback_started_on_another_device toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.playback_started_on_another_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoHeadsetClicksSkipToTheNextTrack() {
        // Only an ACTION_DOWN of KEYCODE_HEADSETHOOK is sent; no ACTION_UP follows.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        RuntimeEnvironment.getApplication().sendBroadcast(press);
        RuntimeEnvironment.getApplication().sendBroadcast(press);
        // Both presses arrive before 600 ms of looper time pass; passing that time lets the app
        // act on the pair, and deliver() then hands the resulting command to the service.
        pass(Duration.ofMillis(600));
        deliver();
        assertEquals("Song Two", playing());
    }

    @Test
    public void musicInTheBackgroundStopsAtTheLimit() throws Exception {
        while (ActivityCounter.getVisibleCount() > 1) // screens that earlier tests left started
            ActivityCounter.decrement();
        // Stopping this test's own screen takes away the last visible one.
        screen.pause().stop();
        // the counter reads the wall clock: the half hour already played in the background
        Field played = BackgroundMusicCounter.class.getDeclaredField("played");
        played.setAccessible(true);
        played.setLong(null, Duration.ofMinutes(30).toMillis());
        // Next is refused: the title stays Song One, state becomes 1, and the
        // background_music_limit toast shows.
        send("next");
        assertEquals("Song One", playing());
        assertEquals(1, state());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.background_music_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSleepTimerPausesPlayback() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        Preference timer = s.findPreference("key_audio_timer");
        // The sleep timer's change listener is called with "1" and must return true.
        assertTrue(timer.getOnPreferenceChangeListener().onPreferenceChange(timer, "1"));
        // At 59 s of looper time playback is still at state 0, and one more second moves it to 1,
        // so the timer fires after more than 59 and at most 60 seconds.
        pass(Duration.ofSeconds(59));
        assertEquals(0, state());
        pass(Duration.ofSeconds(1));
        assertEquals(1, state());
    }

    @Test
    public void theAudioCacheFolderIsSetInSettings() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        Preference dir = s.findPreference("audio_cache_dir_virtual");
        // The click listener is invoked directly; it opens an AlertDialog with a text field for
        // the path.
        dir.getOnPreferenceClickListener().onPreferenceClick(dir);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        // The path is typed into the dialog's EditText, which MediaTest.find locates in the decor
        // view.
        MediaTest.find(d.getWindow().getDecorView(), EditText.class).setText(chosen.getPath());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaTest.drain();
        // After confirming, AudioCache reports the chosen folder, and the folder exists on disk,
        // so confirming also creates it.
        assertEquals(chosen, AudioCache.getCacheDir());
        assertTrue(chosen.isDirectory());
    }
}
