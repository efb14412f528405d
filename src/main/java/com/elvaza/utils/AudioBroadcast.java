/*
 * Sets the user's audio status to a track through the session on a worker thread, or clears it.
 * The on/off switch is stored in default preferences. broadcastInThread does nothing without a
 * track or while the switch is off, and the dialog flips the switch and applies it to the current
 * episode at once.
 */
package com.elvaza.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.PlaybackService;
import com.elvaza.kate.PlayerActivity;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.session.Session;

import su.ynd.kate81.R;

/**
 * Shows the playing track in the user's status, while the "audio_broadcast" option is on.
 */
public class AudioBroadcast {
    static final String PREF_NAME = "audio_broadcast";

    public static boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(PREF_NAME, false);
    }

    public static void broadcastInThread(Audio audio) {
        if (audio != null && isEnabled())
            setInThread(audio.getRawId());
    }

    /** A null audio clears the status. */
    private static void setInThread(final String audio) {
        // The session is read once here, so the worker uses the one current at the call. With no
        // session nothing is sent.
        final Session session = KApplication.session;
        if (session == null)
            return;
        // The request runs off the calling thread, which may be the UI thread.
        new Thread() {
            @Override
            public void run() {
                session.audioSetBroadcast(audio, null, null, null);
            }
        }.start();
    }

    public static void showBroadcastDialog(final Activity activity) {
        CharSequence[] items = {activity.getText(R.string.item_on), activity.getText(R.string.item_off)};
        new AlertDialog.Builder(activity).setTitle(R.string.audio_broadcast)
                .setSingleChoiceItems(items, isEnabled() ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean enabled = which == 0;
                        // Saved before broadcasting because broadcastInThread reads the setting
                        // again through isEnabled.
                        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean(PREF_NAME, enabled).apply();
                        if (enabled)
                            broadcastInThread(PlaybackService.episode);
                        else
                            setInThread(null);
                        // Only the player screen has a broadcast button to refresh.
                        if (activity instanceof PlayerActivity)
                            ((PlayerActivity) activity).updateBroadcastButton();
                        dialog.dismiss();
                    }
                }).show();
    }
}
