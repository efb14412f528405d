package com.elvaza.kate;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvaza.kate.session.Session;

import su.ynd.kate81.R;

/**
 * Keeps the user shown as online by marking the active account online every 5 minutes while
 * started. The online preference value "0" means online is wanted.
 */
public class Online {
    private static final long INTERVAL = 5 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            final Session session = KApplication.session;
            if (session != null)
                new Thread() {
                    @Override
                    public void run() {
                        session.setOnline(null, null);
                    }
                }.start();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getString(KApplication.current.getString(R.string.key_online), "0").equals("0");
    }

    public void start() {
        if (isEnabled())
            startUnchecked();
    }

    /**
     * Starts without reading the preference, for when it is about to change.
     */
    public void startUnchecked() {
        started = true;
        handler.removeCallbacks(ping);
        handler.post(ping);
    }

    public boolean isStarted() {
        return started;
    }

    public void stop(boolean set_offline) {
        started = false;
        handler.removeCallbacks(ping);
        final Session session = KApplication.session;
        if (set_offline && session != null)
            new Thread() {
                @Override
                public void run() {
                    session.setOffline(null, null);
                }
            }.start();
    }
}
