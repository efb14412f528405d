package com.my.target.instreamads;

import android.content.Context;
import android.net.Uri;

/**
 * Public interface for implementing an audio ad player.
 */
public interface InstreamAudioAdPlayer {

    /**
     * Interface for callbacks sent from Ad Player.
     */
    interface AdPlayerListener {
        /**
         * Called when audio ad playback has started.
         */
        void onAdAudioStarted();

        /**
         * Called when audio ad playback has completed.
         */
        void onAdAudioCompleted();

        /**
         * Called when audio ad fails to complete due to an error.
         *
         * @param message log message.
         */
        void onAdAudioError(String message);
    }

    /**
     * Plays the specified ad audio file.
     *
     * @param mediaUri {@link Uri} of the media content.
     */
    void playAdAudio(Uri mediaUri);

    /**
     * Stops ad audio playback.
     */
    void stopAdAudio();

    /**
     * Sets the current volume for ad media playback.
     *
     * @param volume volume value.
     */
    void setVolume(float volume);

    /**
     * Returns the current audio ad position.
     *
     * @return position as float.
     */
    float getAdAudioPosition();

    /**
     * Returns the total duration of the audio ad.
     *
     * @return duration as float.
     */
    float getAdAudioDuration();

    /**
     * Returns the Context currently associated with this player.
     */
    Context getCurrentContext();

    /**
     * Sets the audio ad player listener.
     *
     * @param adPlayerListener listener.
     */
    void setAdPlayerListener(AdPlayerListener adPlayerListener);
}
