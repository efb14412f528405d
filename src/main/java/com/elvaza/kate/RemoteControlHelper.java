package com.elvaza.kate;

import android.media.AudioManager;
import android.media.RemoteControlClient;

/**
 * Registers the lock-screen controls of the player; a null manager or client is skipped.
 */
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClient client) {
        if (audioManager != null && client != null)
            audioManager.registerRemoteControlClient(client);
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClient client) {
        if (audioManager != null && client != null)
            audioManager.unregisterRemoteControlClient(client);
    }
}
