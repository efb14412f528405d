/*
 * Sends playback statistics for the current ad. The first trackProgress call after an ad change
 * fires the "playbackStarted" stats, each progress stat fires once when playback reaches its
 * value, and trackStop fires the "playbackStopped" stats. Nothing is sent until a context and a
 * current ad are set.
 */
package com.my.target;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;

public class StatTracker {
    private Set pendingStats;
    private Context context;
    private Settings2 statHolder;
    private boolean playbackStarted;

    public static StatTracker create() {
        return new StatTracker(null, null);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCurrentBanner(Ad ad) {
        if (ad != null) {
            // Switching to an ad with a different stat holder re-arms the start event; setting the
            // same holder again does not.
            if (ad.getStatHolder() != statHolder) {
                playbackStarted = false;
            }
            statHolder = ad.getStatHolder();
            pendingStats = ad.getStatHolder().getProgressStats();
        } else {
            statHolder = null;
            pendingStats = null;
        }
    }

    private StatTracker(Ad ad, Context context) {
        if (context != null) {
            // Keeps the application context rather than the one passed in.
            this.context = context.getApplicationContext();
        }

        if (ad != null) {
            statHolder = ad.getStatHolder();
            pendingStats = ad.getStatHolder().getProgressStats();
        }
    }

    public void trackProgress(float progress) {
        if (isNotReady()) {
            return;
        }
        if (!playbackStarted) {
            StatSender.trackStats(statHolder.getStats("playbackStarted"), context);
            playbackStarted = true;
        }
        if (!pendingStats.isEmpty()) {
            Iterator iterator = pendingStats.iterator();
            while (iterator.hasNext()) {
                ProgressStat progressStat = (ProgressStat) iterator.next();
                // Example: with stats at 5 and 10 seconds, progress 7 sends the 5-second stat and
                // removes it, leaving the 10-second stat for a later call.
                if (progressStat.getValue() <= progress) {
                    StatSender.trackStat(progressStat, context);
                    iterator.remove();
                }
            }
        }
    }

    public void trackStop() {
        if (isNotReady()) {
            return;
        }
        StatSender.trackStats(statHolder.getStats("playbackStopped"), context);
    }

    private boolean isNotReady() {
        return context == null || statHolder == null || pendingStats == null;
    }
}
