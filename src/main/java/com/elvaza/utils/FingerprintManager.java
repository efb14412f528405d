/*
 * Wraps the AndroidX fingerprint API. The static checks tell whether a sensor exists and has
 * fingers enrolled, and startAuth runs one scan that reports to the Callback. cancelIdentify stops
 * the scan started last, through the CancellationSignal kept between the two calls.
 */
package com.elvaza.utils;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import su.ynd.kate81.R;

/**
 * Fingerprint unlock of the lock screen. Without a sensor isHardwareDetected is false.
 */
@SuppressWarnings("deprecation")
public class FingerprintManager {

    public interface Callback {
        void success();

        void error(String text);
    }

    private final Context context;
    private final Callback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintManager(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static boolean isHardwareDetected(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    public void startAuth() {
        // A fresh signal is made for each scan because a cancelled signal stays cancelled. Only
        // the latest one is kept for cancelIdentify.
        cancellationSignal = new CancellationSignal();
        // No crypto object is tied to the scan, so success only means an enrolled finger matched.
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                callback.success();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.error(String.valueOf(errString));
            }

            // error can come several times in one scan. Help hints and an unrecognized finger
            // leave the sensor listening, while onAuthenticationError ends the scan.
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                callback.error(String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.error(context.getString(R.string.fingerprint_not_recognized));
            }
        }, null);
    }

    public void cancelIdentify() {
        // Does nothing before the first startAuth.
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }
}
