package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.RtLogger;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * Wraps a single video transcode and lets callers wait for its completion.
 */
public final class VideoTranscodeJob implements HelixVideoTranscoder.TranscodingListener
{
    public interface ProgressListener
    {
        /**
         * Invoked when more progress has been made on the transcode.
         *
         * @param job      the job that is transcoding
         * @param progress the progress that has been made, the transcoder's percentage divided by 100
         */
        void onProgress(final VideoTranscodeJob job, float progress);
    }

    /**
     * Starts with zero permits. onError releases one, so a waiter returns once the transcode has
     * ended.
     */
    private final Semaphore completion;
    private final ProgressListener listener;
    private HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_UKNOWN;
    private Exception error;

    /**
     * Construct a new transcode job.
     *
     * @param inFile   the file to read
     * @param outFile  the file to write
     * @param profile  the target recipe to transcode to
     * @param trimmer  the trim parameters to apply to the input file
     * @param mediaItem the source media item, used to pick the bitrate
     * @param listener the listener for received progress notifications
     */
    public VideoTranscodeJob(File inFile, File outFile, HelixVideoTranscoder.Profile profile, HelixVideoTranscoder.TimeRange trimmer, MediaItem mediaItem, final ProgressListener listener)
    {
        this.listener = listener;
        // Both are assigned before a session is created, because the session is given this object
        // as its listener.
        this.completion = new Semaphore(0);

        TranscodeManager transManager = TranscodeManager.getInstance();

        // A differing adjusted bitrate forces the nominal one. Otherwise a source below 1.5 times
        // the adjusted rate keeps its own rate: adjusted 4000 and source 5000 (below 6000) gives
        // 5000. Any other case uses the default session.
        if (profile.getAdjustedBitrate() != profile.getBitrate())
        {
            final int bitrate = profile.getBitrate();
            RtLogger.error("RP-Transcode", "Temporary bitrate override. Using bitrate=" + bitrate);
            transManager.createSession(inFile, outFile, profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, trimmer, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, bitrate, this);
        } else if (mediaItem != null && mediaItem.getVideoBitrate() < 1.5 * profile.getAdjustedBitrate()) {
            final int bitrate = mediaItem.getVideoBitrate();
            transManager.createSession(inFile, outFile, profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, trimmer, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, bitrate, this);
        } else {
            transManager.createDefaultSession(inFile, outFile, profile, trimmer, this);
        }
    }

    /**
     * Cancels the current transcode session.
     */
    public static void cancelAll()
    {
        TranscodeManager transManager = TranscodeManager.getInstance();
        // Cancels whatever session the manager is running, not only this job's.
        transManager.cancelCurrentSession();
    }

    /**
     * Get the error that occurred during transcode or null if no error.
     *
     * @return the error that occurred during transcode or null if no error
     */
    public synchronized Exception getError()
    {
        return error;
    }

    /**
     * Get the state of the job's most recent status change.
     *
     * @return the state of the job's most recent status change.
     */
    public synchronized HelixVideoTranscoder.State getState()
    {
        return state;
    }

    /**
     * Block for the completion of the transcode operation. There is potential for this call to take a long time so
     * be careful if the calling thread is important.
     */
    public void awaitCompletion() throws InterruptedException
    {
        // Only one permit is ever released, so a second call on the same job blocks.
        completion.acquire();
    }

    @Override
    public void onError(HelixVideoTranscoder.State errorState, HelixVideoTranscoder transcoder)
    {
        RtLogger.debug("RP-Application", "trans done: " + errorState);
        state = errorState;

        // This is also the success callback. The finished states record no error; cancel and every
        // other state record a TranscodingException.
        switch (errorState)
        {
        case STATE_FINISHED:
        case STATE_FINISHED_NO_TRANSCODING_NEEDED:
            break;
        case STATE_CANCELED:
            synchronized (this){
                error = new TranscodingException(errorState);
            }
            break;
        default:
            synchronized (this){
                error = new TranscodingException(errorState);
            }
            break;
        }

        // Released for every state, so waiters wake on success, cancel and failure alike; check
        // getError afterwards.
        completion.release();
    }

    @Override
    public void onProgress(float progress, HelixVideoTranscoder transcoder)
    {
        if(listener != null)
        {
            // The transcoder reports a percentage, so 50 becomes 0.5.
            listener.onProgress(this, progress / 100.0f);
        }
    }

    @Override
    public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder helixVideoTranscoder) {
        RtLogger.debug("RP-Application", "trans state: " + state);
    }

}
