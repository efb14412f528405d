/*
 * Keeps at most one pending pause on the main thread. startTimer replaces any earlier timer, and
 * stop_time lets callers see whether a timer runs and how many minutes are left.
 */
package com.elvaza.utils;

import android.os.Handler;
import android.os.Looper;

import com.elvaza.kate.PlaybackService;

/**
 * The sleep timer: playback pauses when the set minutes have passed. 0 minutes cancels it.
 */
public class MusicTimer {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static long stop_time = 0;

    private static final Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stop_time = 0;
            PlaybackService.pauseStatic();
        }
    };

    public static void startTimer(int minutes) {
        // Any earlier timer is dropped first, so only one stopper is pending.
        handler.removeCallbacks(stopper);
        stop_time = 0;
        if (minutes <= 0)
            return;
        stop_time = System.currentTimeMillis() + minutes * 60000L;
        handler.postDelayed(stopper, minutes * 60000L);
    }

    public static boolean isTimerActive() {
        return stop_time > System.currentTimeMillis();
    }

    /** Minutes left, rounded up. */
    public static int getStopMinutes() {
        // Meaningful only while the timer is active. E.g. 61000 ms left gives (61000 + 59999) /
        // 60000 = 2, and 60000 ms gives 1.
        return (int) ((stop_time - System.currentTimeMillis() + 59999) / 60000);
    }
}
