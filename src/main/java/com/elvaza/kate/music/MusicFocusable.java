package com.elvaza.kate.music;

/**
 * Told by AudioFocusHelper when the audio focus is gained or lost.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();

    /**
     * canDuck: playback may go on at a low volume; duckVolume: the loss is transient.
     */
    void onLostAudioFocus(boolean canDuck, boolean duckVolume);
}
