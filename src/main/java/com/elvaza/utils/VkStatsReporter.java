package com.elvaza.utils;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.session.Session;

/**
 * Sends playback and audio-ad events (a JSON array) to the server's stats on a background thread.
 */
public class VkStatsReporter {
    public static void report(final String events) {
        final Session session = KApplication.session;
        if (session == null)
            return;
        new Thread() {
            @Override
            public void run() {
                try {
                    session.api.trackEvents(events);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex))
                        Helper.reportError(ex);
                }
            }
        }.start();
    }
}
