package com.elvaza.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvaza.kate.KApplication;

import su.ynd.kate81.R;

/**
 * Counts how long music plays while no screen of the app is visible. After LIMIT of it
 * isLimit() is true, until the app is brought to the front again.
 */
public class BackgroundMusicCounter {
    static final long LIMIT = 30 * 60000L;
    private static boolean background = false;
    private static long music_start = 0; //0 = no music playing
    private static long played = 0; //music played in the background so far, ms

    public static synchronized void backgroundStart() {
        background = true;
        if (music_start != 0)
            music_start = System.currentTimeMillis();
    }

    public static synchronized void backgroundStop() {
        background = false;
        played = 0;
    }

    public static synchronized void musicStart() {
        if (music_start == 0)
            music_start = System.currentTimeMillis();
    }

    public static synchronized void musicStop() {
        if (music_start != 0 && background)
            played += System.currentTimeMillis() - music_start;
        music_start = 0;
    }

    public static synchronized boolean isLimit() {
        long now = System.currentTimeMillis();
        return background && played + (music_start != 0 ? now - music_start : 0) >= LIMIT;
    }

    public static void toast() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KApplication.current, R.string.background_music_limit, Toast.LENGTH_LONG).show();
            }
        });
    }
}
