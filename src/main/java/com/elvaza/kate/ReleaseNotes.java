/*
 * Shows the release notes dialog once whenever the marker stored in default shared preferences
 * differs from the constant 232, then stores that constant. A false check_version only stores it.
 * A missing key counts as a first run, which stores the constant without showing a dialog.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import su.ynd.kate81.R;

public abstract class ReleaseNotes {

    public static void display(Activity activity, boolean check_version) {
        if (!check_version) {
            savePreviousVersion(activity);
            return;
        }

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // -1 is the fallback for a missing key and marks a first run.
        int previousVersion = pref.getInt("release_notes_version", -1);
        if (previousVersion == -1) {
            // Don't show dialog, just save package version (for first run).
            savePreviousVersion(activity);
            return;
        }
        if (232 == previousVersion)
            return;
        else {
            showDialog(activity);
            savePreviousVersion(activity);
        }
    }

    private static void showDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.release_notes_title)
                    .setMessage(R.string.release_notes)
                    .setPositiveButton(R.string.ok, null);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private static void savePreviousVersion(Context c) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("release_notes_version",
                232);
        // apply writes in the background, so the marker is visible in memory at once but may not
        // be on disk yet.
        ed.apply();
    }

}
