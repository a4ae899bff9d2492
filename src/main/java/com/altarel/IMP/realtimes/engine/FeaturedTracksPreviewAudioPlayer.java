package com.altarel.IMP.realtimes.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A player that decodes and plays an audio asset, typically a remote one given by URL.
 *
 * Decoding and playback run on a dedicated thread.
 *
 * The {@link FeaturedTracksPreviewAudioPlayerState} enum is used to notify consumers the state of the
 * player, reported through the supplied {@link Handler} to the {@link FeaturedTracksPreviewAudioPlayerListener}, if any.
 */
public class FeaturedTracksPreviewAudioPlayer {

    /**
     * The various states of the player.
     */
    public enum FeaturedTracksPreviewAudioPlayerState {
        /**
         * Retrieving the remote audio asset.
         */
        RETRIEVING,
        /**
         * The remote audio asset is being played.
         */
        PLAYING,
        /**
         * The player is stopped.
         */
        STOPPED
    }

    /**
     * The various errors the player might have.
     */
    public enum FeaturedTracksPreviewAudioPlayerError {
        /**
         * The URL to play has not been set
         */
        ITEM_TO_PREVIEW_NOT_SET,
        /**
         * The item could not be resolved to a playable asset.
         */
        ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET,
        /**
         * A MediaExtractor error has occurred.
         */
        MEDIA_EXTRACTOR_DATASOURCE_ERROR,
        /**
         * A catch-all Media Format error has occurred.
         */
        MEDIA_FORMAT_ERROR,
        /**
         * An attempt has been made to play an unsupported asset.
         */
        WRONG_MIME_TYPE,
        /**
         * A MediaCodec IO error has occurred.
         */
        MEDIA_CODEC_IO_ERROR,
        /**
         * A MediaCodec initialization error has occurred.
         */
        MEDIA_CODEC_INIT_ERROR,
        /**
         * An unspecified error has occurred.
         */
        UNSPECIFIED_ERROR,
    }

    /**
     * A listener for state and error reporting by the player.
     */
    public interface FeaturedTracksPreviewAudioPlayerListener {
        /**
         * Notifies the listener of the player's state
         * @param state The player state.
         */
        public void notifyState(FeaturedTracksPreviewAudioPlayerState state);

        /**
         * Notifies the listener of the player's error
         * @param error The player error.
         */
        public void notifyError(FeaturedTracksPreviewAudioPlayerError error);
    }

    /**
     * Listener, by default null, to be used for state reporting.
     */
    private FeaturedTracksPreviewAudioPlayerListener listener;

    private MediaExtractor extractor;

    private String mimeType;

    private int sampleRate;

    private int channelCount;

    /**
     * Presentation time of the last sample read from the extractor.
     */
    private long sampleTime;

    private MediaCodec codec;

    private AudioTrack audioTrack;

    /**
     * The state of the player
     */
    private FeaturedTracksPreviewAudioPlayerState state;

    /**
     * Flag to indicate stopping is in process.
     */
    private boolean stopping;

    /**
     * Flag to indicate the player has been cancelled
     */
    private boolean cancelled;

    /**
     * A synchronization object to control state access and update
     */
    private final Object stateLock;

    /**
     * The handler to notify the listener
     */
    private Handler handler;

    /**
     * The thread to execute the audio decoding/playback
     */
    private Thread thread;

    /**
     * Constructor with supplied Handler to be called to (optionally)
     * notify the listener.  If a listener is not set, these notifications
     * will be ignored.
     * @param pHandler The handler to execute notifications.
     */
    public FeaturedTracksPreviewAudioPlayer(Handler pHandler) {
        // pHandler may be null, in which case every state and error notification is dropped.
        handler = pHandler;
        mimeType = null;
        sampleRate = 0;
        channelCount = 0;
        sampleTime = 0L;

        stateLock = new Object();
        synchronized (stateLock) {
            state = FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
    }

    /**
     * Sets the state in a synchronized fashion.
     */
    private void setState(FeaturedTracksPreviewAudioPlayerState pState) {
        synchronized (stateLock) {
            state = pState;
            if (pState == FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Sets the cancelled state in a synchronized fashion.
     */
    private void setCancelled(boolean pCancelled) {
        synchronized (stateLock) {
            cancelled = pCancelled;
        }
    }

    /**
     * Sets the stopping state in a synchronized fashion.
     */
    private void setStopping(boolean pStopping) {
        synchronized (stateLock) {
            stopping = pStopping;
        }
    }

    /**
     * Gets the stopping state in a synchronized fashion.
     */
    private boolean isStopping() {
        synchronized (stateLock) {
            return stopping;
        }
    }

    /**
     * Releases resources after decoding of audio.
     */
    private void releaseResources() {
        // The codec is stopped before it is released, and flush discards audio still queued in the
        // track, so playback ends at once rather than draining.
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException pException) {
                // A codec that has failed may refuse to stop; it is still released below.
            }
            codec.release();
            codec = null;
        }

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // The format fields are reset so a later prepare on this player starts from the same
        // defaults as the constructor.
        mimeType = null;
        sampleRate = 0;
        channelCount = 0;
        sampleTime = 0L;
    }

    /**
     * Decoding loop, run on a dedicated thread
     */
    private void decodeLoop(){

        ByteBuffer[] codecInputBuffers  = null;
        ByteBuffer[] codecOutputBuffers = null;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Before Lollipop the codec buffers are fetched once as arrays and indexed; from Lollipop
        // on, each buffer is fetched by index when it is needed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            codecInputBuffers  = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
        }

        // A stop requested while preparing has interrupted this thread, and is kept.
        setStopping(Thread.currentThread().isInterrupted());
        setState(FeaturedTracksPreviewAudioPlayerState.PLAYING);

        notifyState(FeaturedTracksPreviewAudioPlayerState.PLAYING);

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        // Either the stopping or the cancelled flag ends the loop, but only at the start of the
        // next pass.
        while ((sawOutputEOS == false)
                && (isStopping() == false)
                && isCancelledInternal() == false) {

            if (!sawInputEOS) {
                // Waits at most 1000 microseconds for a free input buffer; a negative index means
                // none is free yet, and input is skipped for this pass.
                int inputBufIndex = codec.dequeueInputBuffer(1000);

                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = null;

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        dstBuf = codecInputBuffers[inputBufIndex];
                    } else {
                        dstBuf = codec.getInputBuffer(inputBufIndex);
                    }

                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    // A negative size means the extractor has no more samples. An empty buffer
                    // flagged END_OF_STREAM is then queued so the decoder can drain its remaining
                    // output.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        // The final empty buffer reuses the time of the last real sample.
                        sampleTime = extractor.getSampleTime();
                    }

                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTime, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!sawInputEOS) {
                        // Advance only after a real sample; nothing more is read once end of
                        // stream is seen.
                        extractor.advance();
                    }
                }
            }

            // Negative results (no buffer ready, or a format change) are ignored, and the loop
            // polls again; a buffer change refreshes the array used before Lollipop.
            int res = codec.dequeueOutputBuffer(info, 1000);

            if (res >= 0) {
                if (info.size > 0) {
                    // Copy the decoded PCM data into the audio track
                    ByteBuffer srcBuf = null;
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        srcBuf = codecOutputBuffers[res];
                    } else {
                        srcBuf = codec.getOutputBuffer(res);
                    }

                    // The decoded bytes are copied out so the codec buffer can be returned. In
                    // stream mode the track write blocks until the data is queued, which keeps
                    // decoding at playback speed.
                    byte[] audioData = new byte[info.size];
                    srcBuf.get(audioData);
                    ((Buffer) srcBuf).clear();

                    if (audioData.length > 0) {
                        audioTrack.write(audioData, 0, audioData.length);
                    }
                }
                codec.releaseOutputBuffer(res, false);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                    && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                codecOutputBuffers = codec.getOutputBuffers();
            }
        }//end of loop

        // Resources are released on this thread before STOPPED is set, so a caller that sees
        // isStopped() true finds codec, track and extractor already gone.
        releaseResources();
        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
        setStopping(true);
        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
    }

    /**
     * Prepares the decoder and audio track when preparing playback.
     */
    private boolean prepare(String pUrl, Map<String, String> headers){

        // A player cancelled before its thread gets here does nothing. The caller then still
        // releases resources and reports ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET.
        if (isCancelledInternal()) {
            return false;
        }

        // Raises the priority of the calling worker thread, not of the thread that called play2.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        // The extractor is assigned before anything can fail, so the failure path in play2 can
        // release it.
        extractor = new MediaExtractor();

        try{
            if (pUrl != null) {
                // An empty header map uses the overload without headers.
                if (headers == null || headers.isEmpty()) {
                    extractor.setDataSource(pUrl);
                } else {
                    extractor.setDataSource(pUrl, headers);
                }
            }
        }catch(Exception pException){
            // Every failure below sends its specific error here, and play2 then sends
            // ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET as well, so a listener receives two errors.
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_EXTRACTOR_DATASOURCE_ERROR);
            return false;
        }

        MediaFormat format = null;

        try{
            // Only track 0 is used. A missing mime type, sample rate or channel count in its
            // format is reported as MEDIA_FORMAT_ERROR.
            format = extractor.getTrackFormat(0);
            mimeType = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }catch(Exception pException){
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_FORMAT_ERROR);
            return false;
        }

        if(!mimeType.startsWith("audio/")){
            notifyError(FeaturedTracksPreviewAudioPlayerError.WRONG_MIME_TYPE);
            return false;
        }

        try {
            codec = MediaCodec.createDecoderByType(mimeType);
        } catch (IOException e) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_IO_ERROR);
            return false;
        }

        if(codec == null){
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_INIT_ERROR);
            return false;
        }

        codec.configure(format, null, null, 0);
        codec.start();

        // Any channel count other than 1 is played as stereo, always as 16-bit PCM, with the
        // smallest buffer the track allows for those settings.
        int channel = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Track 0 must be selected before readSampleData in decodeLoop returns any data.
        extractor.selectTrack(0);
        return true;
    }

    /**
     * Sets the listener
     * @param pListener The listener for state and error reporting.
     */
    public void setListener(FeaturedTracksPreviewAudioPlayerListener pListener) {
        listener = pListener;
    }

    /**
     * A synchronized method to obtain a flag based on the player being cancelled.
     * @return true if the player has been cancelled, false otherwise.
     */
    private boolean isCancelledInternal(){
        boolean cancelled = false;
        synchronized (stateLock) {
            cancelled = this.cancelled;
        }
        return cancelled;
    }

    /**
     * Sets the cancelled flag for the player
     */
    public void cancel(){
       // Nothing clears this flag. After it is set, a running loop ends and later play2 calls do
       // nothing.
       setCancelled(true);
    }

    /**
     * Prompts the player to stop, interrupting the decoding thread if necessary.
     */
    public void stop() {
        // The decode loop ends on the stopping flag, not on the interrupt. Only the thread started
        // by the latest play2 is interrupted.
        if (thread != null) {
            thread.interrupt();
        }
        setStopping(true);
    }

    /**
     * Obtains a flag indicating if the player is playing
     * @return true if playing, false otherwise
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        synchronized (stateLock) {
            isPlaying = (state == FeaturedTracksPreviewAudioPlayerState.PLAYING);
        }
        return isPlaying;
    }

    /**
     * Obtains a flag indicating if the player is cancelled
     * @return true if cancelled, false otherwise
     */
    public boolean isCancelled() {
        boolean cancelled = false;
        synchronized (stateLock) {
            cancelled = this.cancelled;
        }
        return cancelled;
    }

    /**
     * Obtains a flag indicating if the player is stopped
     * @return true if stopped, false otherwise
     */
    public boolean isStopped() {
        boolean isStopped = false;
        synchronized (stateLock) {
            isStopped = (state == FeaturedTracksPreviewAudioPlayerState.STOPPED);
        }
        return isStopped;
    }

    /**
     * Waits in a synchronized fashion for the decoding to stop, indicated by the
     * state, waiting the specified number of milliseconds.
     * @return true if the state is STOPPED, false if it is still not STOPPED after the wait or the wait failed.
     */
    public boolean waitUntilStopped(long pTimeoutMs){
        // Returns true at once if the player is already stopped. Otherwise it returns false after
        // a single timed wait, or at once for a timeout that is not positive, if the state is
        // still not STOPPED.
        synchronized (stateLock) {
            while (state != FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                if (pTimeoutMs > 0) {
                    try {
                        stateLock.wait(pTimeoutMs);
                        if (state != FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                            return false;
                        }
                    } catch (Exception pException) {
                        // let's not get bogged down in exception state
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Notifies the listener, if any, of this player's state.
     */
    private void notifyState(final FeaturedTracksPreviewAudioPlayerState pState) {
        // The listener runs later on the handler's thread, so the player's state may already have
        // moved on when it is called.
        if ((listener != null) && (handler != null)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.notifyState(pState);
                }
            });
        }
    }

    /**
     * Notifies the listener, if any, of this player's error.
     */
    private void notifyError(final FeaturedTracksPreviewAudioPlayerError pError) {
        if ((listener != null) && (handler != null)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.notifyError(pError);
                }
            });
        }
    }

    /**
     * Starts decoding and playing the given URL, with optional request headers, on a new thread.
     */
    public void play2(final String pUrl, final Map<String, String> headers) {
        if (isCancelledInternal()) {
            return;
        }

        if ((pUrl == null) || (pUrl.isEmpty())) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_TO_PREVIEW_NOT_SET);
            return;
        }

        // The state leaves STOPPED before the thread starts, so isStopped() is false straight
        // away.
        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        // A previous worker is asked to stop, and the new one waits for it to end before using
        // the shared codec, track and extractor.
        final Thread previous = thread;
        stop();

        thread = new Thread("FeaturedTracksPreviewAudioPlayer Loop") {
            public void run() {
                if (previous != null) {
                    boolean interrupted = false;
                    while (previous.isAlive()) {
                        try {
                            previous.join();
                        } catch (InterruptedException pException) {
                            interrupted = true;
                        }
                    }
                    if (interrupted) {
                        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        return;
                    }
                }
                // Any throwable on the worker, from prepare or from decodeLoop, is reported as
                // UNSPECIFIED_ERROR.
                try {
                    if (prepare(pUrl, headers)) {
                        decodeLoop();
                    } else {
                        releaseResources();
                        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET);
                        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    }
                } catch(Throwable pThrowable) {
                    FeaturedTracksPreviewAudioPlayer.this.notifyError(FeaturedTracksPreviewAudioPlayerError.UNSPECIFIED_ERROR);
                    pThrowable.printStackTrace();
                    releaseResources();
                    setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                }
            }
        };

        thread.start();
    }
}
