package com.elvaza.kate.music;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Convenience class to deal with audio focus. This class deals
 * with everything related to audio focus: it can request and
 * abandon focus, and will intercept changes in focus, etc.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener, AudioFocusHelperInterface {

    /**
     * Focus requests and focus-change callbacks are both routed through this one AudioManager.
     */
    AudioManager mAM;
    MusicFocusable mFocusable; // Focus listener


    /**
     * Constructs an instance of this class.
     *
     * @param context The Context used to access the audio service.
     * @param focusable The MusicFocusable object we'll notify with focus events.
     */
    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // Asks for long-term focus on the music stream. Any result other than a grant, whether
        // delayed or failed, returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. Returns whether request was successful or not. */
    public boolean abandonFocus() {
        // The same listener instance that requested focus must be passed here for it to be
        // released, so both calls pass this.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    public void onAudioFocusChange(int focusChange) {
        // Without a focusable, focus events are dropped, not queued.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_GAIN "+this);
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS "+this);
                // The first flag is true only when ducking is allowed and the second only for
                // transient losses; a permanent loss passes false for both.
                mFocusable.onLostAudioFocus(false, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT "+this);
                mFocusable.onLostAudioFocus(false, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK "+this);
                mFocusable.onLostAudioFocus(true, true);
                break;
            // Other codes, such as transient gains, are ignored.
            default:
                break;
        }
    }
}
