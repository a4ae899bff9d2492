package com.gallavio.client.controller;

/**
 * Callback that receives a Playback through handlePlayback.
 */
public interface PlaybackListener {
    /**
     * Handle the playback provided in the callback.
     */
    void handlePlayback(Playback playback);
}
