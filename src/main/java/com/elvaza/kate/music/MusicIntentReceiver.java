/*
 * Turns media-button broadcasts into playback commands. Only key-down events are acted on. Pause
 * and stop call PlaybackService.pauseStatic directly, while play, next and previous start
 * PlaybackService with the action "resume", "next" or "previous". Headset-button presses are
 * counted in the static n_click and resolved on a shared Handler, so one, two or three presses
 * become play/pause, next or previous.
 */
package com.elvaza.kate.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.elvaza.kate.Helper;
import com.elvaza.kate.PlaybackService;
import com.elvaza.kate.Player;

public class MusicIntentReceiver extends BroadcastReceiver {

    /**
     * Headset presses not yet acted on. It is static so the count carries across broadcasts, and
     * it is reset to 0 whenever a press pattern is handled.
     */
    static int n_click = 0;
    static Handler handler;

    /**
     * Created lazily with the no-argument constructor, so it posts to the looper of the thread
     * that first calls this, which here is the one running onReceive.
     */
    static Handler getHandler() {
        if(handler == null) {
            handler = new Handler();
        }
        return handler;
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Log.i("xxx", "ACTION_MEDIA_BUTTON " + event.getKeyCode());
                // Key-up events are dropped so each physical press counts once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        PlaybackService.pauseStatic();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        PlaybackService.pauseStatic();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Intent i = new Intent(context, PlaybackService.class);
                        i.setAction("resume");
                        startService(context, i);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        playPauseIntent(context);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        nextIntent(context);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previousIntent(context);
                        break;
                    // headset button: 1 click - play/pause, 2 clicks - next, 3 clicks - previous
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return;
                        // Trace: the first press sets 1 and posts a check for 500 ms later. A
                        // second press before then sets 2 and posts another check. The first check
                        // then sees 2, sends next and resets to 0, so the later check does
                        // nothing. A third press inside the window sends previous at once. The
                        // window runs from the first press, not the last.
                        n_click++;
                        if (n_click == 1 || n_click == 2) {
                            Runnable r = new Runnable() {
                                public void run() {
                                    if (n_click == 1) {
                                        playPauseIntent(context);
                                        n_click = 0;
                                    } else if (n_click == 2) {
                                        nextIntent(context);
                                        n_click = 0;
                                    }
                                }
                            };
                            getHandler().postDelayed(r, 500);
                        }
                        if (n_click == 3) {
                            previousIntent(context);
                            n_click = 0;
                        }
                        break;
                }
            }
        } catch (Throwable ex) {
            // A null action, missing extras or any other failure is printed and reported rather
            // than thrown out of the receiver.
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void playPauseIntent(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        Player player = PlaybackService.player;
        // Pauses only when a player exists and its state is 0. With no player, or any other state,
        // it asks the service to resume.
        if (player != null && player.state == 0)
            PlaybackService.pauseStatic();
        else {
            i.setAction("resume");
            startService(context, i);
        }
    }

    private void nextIntent(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("next");
        startService(context, i);
    }

    private void previousIntent(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("previous");
        startService(context, i);
    }

    private void startService(Context context, Intent intent) {
        // ContextCompat calls startForegroundService on Android 8.0 and later, and startService
        // before that.
        ContextCompat.startForegroundService(context, intent);
    }
}
