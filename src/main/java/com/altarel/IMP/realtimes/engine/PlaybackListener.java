/*
 * Callbacks for playback and recording progress, output size changes, and playback start, stop and
 * pause events.
 */
package com.altarel.IMP.realtimes.engine;

public interface PlaybackListener {
    void onPlaybackProgressUpdate(long timestamp, long duration);

    void onRecordingProgressUpdate(int percentage);

    void onPlaybackSizeUpdate(int width, int height);

    void onPlaybackStarted(boolean audio);

    void onPlaybackStopped(boolean audio);

    void onPlaybackPaused();
}
