/*
 * Sends a play-state broadcast describing an Audio track (artist, title, duration, app name and
 * package) for another installed app to receive. Four public wrappers map start, resume, pause and
 * complete to state codes 0, 1, 2 and 3.
 */
package com.elvaza.utils;

import android.content.Intent;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Audio;

import su.ynd.kate81.R;

public abstract class LastFmHelper {

    /**
     * Never assigned, so it keeps the default value 0.
     */
    public static int STATE_START;
    public static int STATE_RESUME = 1;
    public static int STATE_PAUSE = 2;
    public static int STATE_COMPLETE = 3;
    private static String BROADCAST_ACTION = "com.adam.aslfms.notify.playstatechanged";

    private static void sendBroadcast(int state, Audio a) {
        // Null tracks are ignored, so callers can pass the current track without checking it
        // first.
        if (a == null) {
            return;
        }

        try {
            Intent intent = new Intent(BROADCAST_ACTION);
            intent.putExtra("state", state);
            intent.putExtra("app-name", KApplication.current.getString(R.string.app_name));
            intent.putExtra("app-package", KApplication.current.getPackageName());
            intent.putExtra("artist", a.artist);
            intent.putExtra("track", a.title);
            intent.putExtra("duration", a.duration);
            KApplication.current.sendBroadcast(intent);
        } catch (final Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    public static void sendBroadcastStart(Audio a) {
        sendBroadcast(STATE_START, a);
    }

    public static void sendBroadcastPause(Audio a) {
        sendBroadcast(STATE_PAUSE, a);
    }

    public static void sendBroadcastResume(Audio a) {
        sendBroadcast(STATE_RESUME, a);
    }

    public static void sendBroadcastComplete(Audio a) {
        sendBroadcast(STATE_COMPLETE, a);
    }
}
