/*
 * Tracks whether a headset is connected from broadcast intents that carry a "state" extra, and
 * pauses the player of plugin 512 when the audio-becoming-noisy broadcast arrives. onReceive
 * writes the flag and isHeadsetConnected reads it. The flag changes only on a transition: a state
 * of 0 clears it only while it is set, a state of 1 sets it only while it is clear, and any other
 * value leaves it unchanged.
 */
package com.gallavio.android.media2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.util.AppLogger;

public class AudioBecomingNoisyReceiver extends BroadcastReceiver {
    /**
     * Starts false, so a state of 0 is ignored until a state of 1 has been received.
     */
    private boolean headsetConnected = false;

    public AudioBecomingNoisyReceiver() {
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (AppLogger.isLoggable(3)) {
            AppLogger.debug(TAG_LOG, "Received action intent: " + action);
        }

        if (intent.hasExtra("state")) {
            if (headsetConnected && intent.getIntExtra("state", 0) == SHEADSET_DISCONNECTED_FLAG) {
                headsetConnected = false;
                if (AppLogger.isLoggable(3)) {
                    AppLogger.debug(TAG_LOG, "Received action intent headset connected");
                }
            } else if (!headsetConnected && intent.getIntExtra("state", 0) == SHEADSET_CONNECTED_FLAG) {
                headsetConnected = true;
                if (AppLogger.isLoggable(3)) {
                    AppLogger.debug(TAG_LOG, "Received action intent headset disconnected");
                }
            }
        }

        // This check runs after the flag update and does not depend on the state extra, so a noisy
        // broadcast always pauses the player.
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            AppInitializer.getInstanceForContext(context).getPluginManager().getPlugin(512).getPlayer().pause();
        }
    }

    private static final String TAG_LOG = "MediaAudioBecomeNoisyIntentReceiver";
    private static final int SHEADSET_CONNECTED_FLAG = 1;
    private static final int SHEADSET_DISCONNECTED_FLAG = 0;
}
