/*
 * Holds the FCM registration token and the push settings kept in default SharedPreferences. init
 * loads the stored token. requestToken asks Firebase asynchronously when Play services are
 * available and passes the result to C2DMReceiver.handleRegistrationSuccess, which stores it
 * through gotNewToken. The push setting defaults to on. A persisted retry interval grows by a
 * factor of 1.4 per failure up to three hours and resets to 30 seconds.
 */
package com.elvaza.kate.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import java.io.IOException;

import su.ynd.kate81.R;

public abstract class Push {

    /**
     * This in-memory copy stays null until init finds a stored token or a new one arrives, and
     * PushService reads it.
     */
    public static String token;
    @SuppressWarnings("FieldCanBeLocal")
    private static long DEFAULT_RETRY_INTERVAL = 30 * 1000;

    public static void init() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // If this has not run before PushService, the token reads as null and a fresh one is
        // requested.
        token = sp.getString("push_token", null);
    }

    public static void requestToken(final Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Log.i("Kate.Push(C2DM)", "resultCode=" + resultCode);
        // Without Play services nothing is requested and nothing is reported, so no token arrives.
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.i("Kate.Push(C2DM)", "Get InstanceID");

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {
                        // A failure is reported, but no retry is scheduled here.
                        if (!task.isSuccessful()) {
                            Log.w("Kate.Push(C2DM)", "getInstanceId failed", task.getException());
                            Helper.reportError(new Exception(task.getException()));
                            return;
                        }
                        String token = task.getResult().getToken();
                        C2DMReceiver.handleRegistrationSuccess(context, token);

                    });
        }

    }

    public static void unregister(final Context context, String senderId) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Log.i("Kate.Push(C2DM)", "resultCode=" + resultCode);
        if (resultCode == ConnectionResult.SUCCESS) {
            try {
                // deleteToken is a blocking call; an IOException is reported and not rethrown, and
                // the stored token is left as it is.
                FirebaseInstanceId.getInstance().deleteToken(senderId, "FCM");
                Log.i("Kate.Push(C2DM)", "unregister success");
            } catch (IOException ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }

    public static void gotNewToken(String new_token) {
        // The field is set first and the preference is written with apply, which writes
        // asynchronously, so in-process readers see the new token at once.
        token = new_token;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putString("push_token", token).apply();
    }

    public static boolean isEnabled() {
        String PREF_KEY = KApplication.current.getString(R.string.key_push_notifications);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Push counts as enabled until the user turns the setting off.
        return prefs.getBoolean(PREF_KEY, true);
    }

    public static long getRetryInterval() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getLong("push_retry_interval", DEFAULT_RETRY_INTERVAL);
    }

    public static long increaseRetryInterval() {
        // Reads the stored value each time, so the growth survives restarts: 30000 becomes 42000,
        // then 58800, and so on, until the 10800000 ms (three hour) cap.
        double next_double = getRetryInterval() * 1.4;
        long next;
        if (next_double <= 3 * 60 * 60 * 1000) {
            next = (long) (next_double);
        } else {
            next = 3 * 60 * 60 * 1000;
        }
        setRetryInterval(next);
        return next;
    }

    public static void resetRetryInterval() {
        setRetryInterval(DEFAULT_RETRY_INTERVAL);
    }

    private static void setRetryInterval(long new_interval) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putLong("push_retry_interval", new_interval).apply();
    }

}
