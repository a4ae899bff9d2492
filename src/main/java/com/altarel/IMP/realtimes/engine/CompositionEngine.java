/*
 * Coordinates a composition's two visual lanes with its audio, either as on-screen playback (built
 * with a window surface) or as photo-mode encoding (built without one), and casts itself to
 * CompositionPlayer or RealTimesEncoder where a mode-specific call or wrapper is needed. The
 * constructors copy tracks, profile and filter out of the Composition. setupExtractors then waits
 * for the render thread's surface, builds the left and right VisualExtractors and routes their
 * prepared, seek and error callbacks back to this engine. Producers report through onPrepared,
 * onFrame, onError and onCompletion, which update shared volatile flags and timestamps under
 * prepareLock or outputLock and forward to the registered listeners. A static sharedLock and
 * activeEngine slot let a newly claimed engine release a running video engine and later notify
 * that engine's saved error listener.
 */
package com.altarel.IMP.realtimes.engine;

import com.altarel.IMP.realtimes.gles.GlRenderer;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.RtLogger;

/**
 * Composition Media Engine for showing a composition. Currently two modes allowed - playback and encoding
 */
public abstract class CompositionEngine implements VisualExtractor.FrameCallback, ExtractorPort,
        ErrorListener, PreparedListener, CompletionListener, SeekListener, PhotoExtractor.TextureListener {
    private static final String TAG = "RP-RT-Engine";

    /**
     * Guards activeEngine and previousErrorListener while claimActiveEngine and
     * restorePreviousEngine hand the single engine slot between instances.
     */
    public static final Object sharedLock = new Object();
    /**
     * Engine that last ran claimActiveEngine; restorePreviousEngine empties it again.
     */
    protected static CompositionEngine activeEngine = null;
    /**
     * Polled by waitForRelease from other threads, hence volatile; restorePreviousEngine resets it
     * to false whether or not notifying the previous engine succeeded.
     */
    protected static volatile boolean releasing = false;

    /**
     * Error listener of the video engine displaced in claimActiveEngine, kept so
     * restorePreviousEngine can send it code -1002 once this engine is done; shared statically
     * because the displaced engine's own fields are no longer consulted.
     */
    protected static ErrorListener previousErrorListener;

    /**
     * Serializes onPrepared so the readiness flags and the one-time asyncPrepared transition are
     * tested and set together when several producers report at once.
     */
    protected final Object prepareLock = new Object();
    /**
     * Held by onFrame while it records per-lane frame state, so a lane's pts, count, new-frame
     * flag and section are written as one group.
     */
    protected final Object outputLock = new Object();
    protected final Object engineLock = new Object();
    protected CompositionThread compositionThread;
    protected RenderHandler renderScheduler;
    /**
     * A value of -1 means no pending seek; stopPlayback restores it.
     */
    protected volatile long seekTarget = -1;
    protected VisualExtractor leftExtractor;
    protected VisualExtractor rightExtractor;
    protected AudioExtractor audioExtractor;
    protected AudioMixer audioMixer;
    protected AudioPlayer firstAudioPlayer;
    /**
     * Set by onPrepared for the matching optional audio player and cleared by onCompletion and
     * stopPlayback; onPrepared compares them against whether each player exists.
     */
    protected boolean firstPlayerPrepared, secondPlayerPrepared;
    protected AudioPlayer secondAudioPlayer;
    /**
     * Set when the mixer or recorder prepares, or in photo mode when any visual extractor
     * prepares; preparation is only announced while it is true.
     */
    protected boolean mainPrepared;
    protected Activity activity;
    protected com.altarel.IMP.realtimes.compositor.VisualTrack leftTrack;
    protected com.altarel.IMP.realtimes.compositor.VisualTrack rightTrack;
    protected TransitionTrack compositionTimeline;
    /**
     * Marked true by the first onFrame from each lane, whatever its status, and cleared in
     * stopPlayback.
     */
    protected volatile boolean leftReady, rightReady;
    /**
     * True only when the lane's latest onFrame carried a new frame; a non-new status clears it.
     */
    protected volatile boolean leftNewFrame, rightNewFrame;
    protected volatile VisualTrackSection leftSection, rightSection;
    protected AudioTrack secondAudioTrack, backgroundAudio, firstAudioTrack;
    /**
     * Incremented per new frame in onFrame, logged and zeroed by stopPlayback.
     */
    protected long leftFrameCount;
    protected long rightFrameCount;
    protected volatile boolean audioOutputReady;
    protected long audioOutputCount;
    /**
     * True for the surfaceless constructor; selects the encoding paths in start, onError,
     * onPrepared and setupExtractors.
     */
    protected boolean photoMode;
    protected HelixVideoTranscoder.Profile profile;
    /**
     * Set on the new engine when it displaced a running video engine; makes releaseResources keep
     * EGL on exit and makes restorePreviousEngine notify the saved listener.
     */
    protected boolean previousInstanceSuspended;
    protected RealTimesFilter filter;
    protected volatile boolean seekInProgress;
    protected volatile boolean skipOutputStart;
    protected volatile boolean playing;
    protected volatile boolean paused;
    protected volatile boolean stopped;
    /**
     * A value of -1 means no frame has been seen since the last stop.
     */
    protected volatile long leftFramePts = -1;
    protected volatile long rightFramePts = -1;
    protected volatile long audioFramePts = -1;
    protected long lastLeftTime = -1, lastRightTime = -1;
    protected long playbackDuration = -1;
    /**
     * Target that start seeks both lanes to when resuming from pause in playback mode;
     * stopPlayback resets it to -1.
     */
    protected volatile long resumePosition = -1;
    /**
     * Compared against frame-error timestamps in onError to discard stale errors.
     */
    protected volatile long currentPosition = -1;
    /**
     * Logged and reset to zero at the end of stopPlayback.
     */
    protected int framesLost = 0;
    /**
     * Passed to setReleaseEglOnExit in releaseResources unless this engine displaced another;
     * claimActiveEngine clears it on the engine it displaces.
     */
    protected boolean keepAwake = true;
    protected long lastTimestamp = -1;
    /**
     * Forwarded to both extractors as their setAllowOver720p flag in setupExtractors.
     */
    protected boolean syncEnabled = true;
    protected EglWindowSurface windowSurface;
    protected EglVisualSurface visualSurface;
    protected Composition composition;
    protected com.altarel.IMP.realtimes.gles.GlRenderer glRenderer;
    protected CompletionListener completionListener;
    protected ErrorListener errorListener;
    protected PreparedListener preparedListener;
    protected SeekListener seekListener;
    protected PlaybackListener displayListener;
    protected LastFrameListener releaseCallback;
    /**
     * One-way latch: once onPrepared has announced preparation it is not announced again, and
     * later extractor preparations start the extractor instead.
     */
    protected boolean asyncPrepared;
    protected String watermarkAsset;
    protected long watermarkStart;
    /**
     * Only consulted in photo mode, where it decides whether setupExtractors loads the watermark.
     */
    protected boolean watermarkEnabled = true;
    protected StoryPlayer.StoryWatermarkPosition watermarkPosition;
    /**
     * Filled by prepareWatermark from the decoded image and read back by onTextureLoaded when the
     * texture arrives.
     */
    private int watermarkWidth;
    private int watermarkHeight;

    /**
     * Playback mode: the window surface is supplied and photoMode is false.
     */
    protected CompositionEngine(EglWindowSurface surface, Composition composition, Activity activity) {
        this.windowSurface = surface;
        this.photoMode = false;
        this.activity = activity;
        this.composition = composition;

        loadComposition(composition);
    }

    /**
     * Encoding mode: no window surface is supplied and photoMode is true.
     */
    protected CompositionEngine(Composition composition, Activity activity) {
        this.windowSurface = null;
        this.photoMode = true;
        this.activity = activity;
        this.composition = composition;

        loadComposition(composition);
    }

    /**
     * Takes visual lanes 0 and 1 as left and right, the narration track as background audio and
     * audio tracks 0 and 1 as the first and second audio tracks.
     */
    private void loadComposition(Composition composition) {
        leftTrack = composition.getVisualTrack(0);
        rightTrack = composition.getVisualTrack(1);
        compositionTimeline = composition.getCompositionTrack();
        backgroundAudio = composition.getNarrationTrack();
        profile = composition.getProfile();
        filter = composition.getFilter();
        firstAudioTrack = composition.getAudioTrack(0);
        secondAudioTrack = composition.getAudioTrack(1);
    }

    /**
     * Builds a partial wake lock from the application context's PowerManager and acquires it
     * through acquireWakeLock; an IllegalStateException yields null so callers run without a lock.
     */
    public static PowerManager.WakeLock createWakeLock() {
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) AppSession.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");
            wl = acquireWakeLock(wl);
        } catch (IllegalStateException e) {
            RtLogger.error(TAG, "Error instantiating WakeLock. Engine will work without it.");
            wl = null;
        }

        return wl;
    }

    /**
     * Decodes the watermark asset with a PhotoExtractor sized to the output profile, records its
     * dimensions, then hands it to the composition thread; this engine, passed as the listener,
     * receives the texture in onTextureLoaded. Any failure becomes a RuntimeException, so
     * setupExtractors and encoding stop there. It reads compositionThread and watermarkAsset, so
     * both must be set first.
     */
    private void prepareWatermark() {
        try {
            PhotoExtractor e = new PhotoExtractor(profile.getWidth(), profile.getHeight(), this);
            AssetFileDescriptor afd = activity.getAssets().openFd(watermarkAsset);
            e.loadPhoto(afd, null);
            watermarkWidth = e.getWidth();
            watermarkHeight = e.getHeight();
            compositionThread.extractPhoto(e);
            // The descriptor and the interim bitmap are released only after extractPhoto has been
            // given the extractor.
            afd.close();
            e.releaseInterimBitmap();
        } catch (Throwable t) {
            RtLogger.error(TAG, "Error while preparing watermark for encoding. Stopping!");
            t.printStackTrace();
            throw new RuntimeException("Cannot start encoding!");
        }
    }

    /**
     * @return true if recording or playing
     */
    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * pauses the playback
     */
    @Override
    public void pause() {
        // Clears playing and sets paused so a later start knows to reseek to resumePosition,
        // resets the surface seek time, then pauses only those producers that report playing; the
        // two audio players may be absent.
        RtLogger.info(TAG, "RTEngine Pausing...");
        playing = false;
        paused = true;
        visualSurface.resetSeekTime();

        if (leftExtractor.isPlaying()) {
            leftExtractor.pause();
        }
        if (rightExtractor.isPlaying()) {
            rightExtractor.pause();
        }
        if (audioMixer.isPlaying())
            audioMixer.pause();

        if (firstAudioPlayer != null) {
            if (firstAudioPlayer.isPlaying())
                firstAudioPlayer.pause();
        }
        if (secondAudioPlayer != null) {
            if (secondAudioPlayer.isPlaying())
                secondAudioPlayer.pause();
        }
    }

    /**
     * resumes playback
     */
    @Override
    public void start() {
        // Resuming from pause in playback mode reseeks both lanes to resumePosition before
        // restarting; photo mode and a fresh start skip the seek.
        if (paused && !photoMode) {
            RtLogger.debug(TAG, "RTEngine Composition resuming at " + currentPosition);
            leftExtractor.seekToTime(resumePosition, true);
            rightExtractor.seekToTime(resumePosition, true);
        } else {
            RtLogger.debug(TAG, "RTEngine Composition starting...");
        }

        playing = true;
        paused = false;
        stopped = false;

        leftExtractor.start();
        rightExtractor.start();

        // Photo mode drives audio through the audio extractor and hands control to the encoder
        // loop; playback starts the audio mixer unless skipOutputStart is set.
        if (photoMode) {
            audioExtractor.start7(activity);
            ((RealTimesEncoder) this).startEncodingLoop();
        } else {
            if (!skipOutputStart)
                audioMixer.start();
        }
    }

    /**
     * Releases the extractors and drops the references held by the engine
     */
    @Override
    public void detachActivity() {
        // Each extractor is detached before its reference is dropped, then tracks, timeline,
        // filter, surface, renderer and all listeners are nulled; audio producers and
        // visualSurface keep their references.
        activity = null;
        if (leftExtractor != null) {
            leftExtractor.detachActivity();
            leftExtractor = null;
        }

        if (rightExtractor != null) {
            rightExtractor.detachActivity();
            rightExtractor = null;
        }
        windowSurface = null;
        glRenderer = null;
        compositionTimeline = null;
        filter = null;
        leftSection = rightSection = null;
        leftTrack = rightTrack = null;
        backgroundAudio = null;
        composition = null;
        completionListener = null;
        errorListener = null;
        preparedListener = null;
        seekListener = null;
        displayListener = null;
        releaseCallback = null;
    }

    public boolean isPhoto() {
        return this.photoMode;
    }

    public boolean isVideo() {
        return !this.photoMode;
    }

    /**
     * Only a running video engine is displaced: its error listener is saved, its release callback
     * is queued on its render thread, it receives error -1001, its keepAwake is cleared and it is
     * released. Any other engine in the slot is simply replaced by this one.
     */
    protected void claimActiveEngine() {
        synchronized (sharedLock) {
            if (activeEngine != null && activeEngine.isVideo()) {
                RtLogger.warn(TAG, "Detected previous running instance of CompositionPlayer. Requesting its release");
                previousErrorListener = activeEngine.errorListener;
                activeEngine.queueReleaseCallback(activeEngine.releaseCallback);
                activeEngine.onError(new MediaProducerWrapper((CompositionPlayer) activeEngine), -1001, -1);
                activeEngine.setKeepAwake(false);
                activeEngine.release();
                previousInstanceSuspended = true;
            }
            activeEngine = this;
        }
    }

    public void resetRenderer() {
        renderScheduler.queueAttachSurface();
    }

    /**
     * Empties the slot and, if this engine displaced another, sends the saved listener code -1002
     * with a wrapper of this engine, then forgets the listener; any Throwable is swallowed so
     * releasing is still reset.
     */
    protected void restorePreviousEngine() {
        synchronized (sharedLock) {
            try {
                activeEngine = null;
                if (previousInstanceSuspended) {
                    RtLogger.info(TAG, "Resuming previous engine instance");
                    previousInstanceSuspended = false;

                    if (previousErrorListener == null) {
                        RtLogger.error(TAG, "Previous on error listener not recorded. Cannot resume previous instance!");
                    }

                    // The wrapper is built from the concrete subtype, RealTimesEncoder in photo
                    // mode and CompositionPlayer in video mode.
                    if (isPhoto()) {
                        previousErrorListener.onError(new MediaProducerWrapper((RealTimesEncoder) this), -1002, -1);
                    } else if (isVideo()) {
                        previousErrorListener.onError(new MediaProducerWrapper((CompositionPlayer) this), -1002, -1);
                    }
                    previousErrorListener = null;
                }
            } catch (Throwable t) {
            }

            // Cleared after the handoff so waitForRelease stops polling.
            releasing = false;
        }
    }

    /**
     * Resets every state flag first, then stops producers; extractors are told to stop without
     * waiting so both lanes and the audio shut down in parallel, and only afterwards does it wait
     * up to 2000 each for the ones that were running.
     */
    protected void stopPlayback() {
        RtLogger.debug(TAG, "RTEngine Composition stopping...");

        playing = false;
        paused = false;
        stopped = true;
        seekTarget = -1;
        this.mainPrepared = false;
        this.firstPlayerPrepared = false;
        this.secondPlayerPrepared = false;
        this.rightReady = this.leftReady = false;
        leftFramePts = rightFramePts = audioFramePts = -1;
        rightNewFrame = leftNewFrame = false;
        RtLogger.debug(TAG, "Frames produced: ve0=" + leftFrameCount + " ve1=" + rightFrameCount);
        rightFrameCount = leftFrameCount = 0;
        audioOutputReady = false;
        audioOutputCount = 0;
        resumePosition = -1;

        // Records which extractors were playing, so only those are waited on below.
        boolean waitL = false, waitR = false;
        if (leftExtractor.isPlaying()) {
            waitL = true;
            leftExtractor.stop();
        }
        if (rightExtractor.isPlaying()) {
            waitR = true;
            rightExtractor.stop();
        }

        if (audioMixer != null) {
            if (audioMixer.isPlaying())
                audioMixer.stop();
        }
        if (firstAudioPlayer != null) {
            if (firstAudioPlayer.isPlaying())
                firstAudioPlayer.stop();
        }
        if (secondAudioPlayer != null) {
            if (secondAudioPlayer.isPlaying())
                secondAudioPlayer.stop();
        }

        // The audio extractor is asked to stop and waited on before the visual lanes, with its own
        // 2000 limit.
        if (audioExtractor != null) {
            audioExtractor.requestStop();
            audioExtractor.waitForStop(2000);
        }

        if (waitL)
            leftExtractor.waitUntilStopped(2000);
        if (waitR)
            rightExtractor.waitUntilStopped(2000);

        // The surface is reattached on the render handler before, in photo mode, the encoder's
        // finish is queued behind it.
        renderScheduler.queueAttachSurface();

        if (photoMode)
            renderScheduler.queueFinish((RealTimesEncoder) this);

        RtLogger.info(TAG, "Total frames lost: " + framesLost);
        this.framesLost = 0;
    }

    /**
     * Narrows the long position with an int cast, which keeps only the low 32 bits of values above
     * Integer.MAX_VALUE.
     */
    public int getCurrentPosition() {
        return (int) this.currentPosition;
    }

    public int getPlaybackDuration() {
        return (int) this.playbackDuration;
    }

    @Override
    public void onCompletion(MediaProducerWrapper wrapper) {
        // Only audio-player completions are handled: the mixer clears mainPrepared and is reset,
        // while the other players just clear their flag so a later prepare can satisfy onPrepared
        // again.
        if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer) {
            AudioPlayer player = (AudioPlayer) wrapper.getProducer();
            if (player == audioMixer) {
                this.mainPrepared = false;
                audioMixer.reset();
            } else if (player == firstAudioPlayer) {
                this.firstPlayerPrepared = false;
            } else if (player == secondAudioPlayer) {
                this.secondPlayerPrepared = false;
            }
        }
    }

    /**
     * On error of any media producer
     *
     * @param wrapper MediaProducer reference
     * @param what    Error code
     * @param extra   Extra information
     * @return true if error is handled
     */
    @Override
    public boolean onError(MediaProducerWrapper wrapper, int what, long extra) {
        // Code -8003 from an audio player marks silent audio and is treated as handled.
        if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer && what == -8003) {
            RtLogger.warn(TAG, "RTEngine Ignoring error because audio is silent");
            return true;
        }

        // While a playback seek is running, codes -4006, -4007, -4001 and -4011 from a visual
        // extractor are treated as handled.
        if (!photoMode && seekInProgress && wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
                (what == -4006
                        || what == -4007
                        || what == -4001
                        || what == -4011)) {
            RtLogger.warn(TAG, "RTEngine Ignoring error because seek in progress");
            return true;
        }

        // The frame-loss window is 1000 in playback and 5000 in photo mode, widened by 1.2 below:
        // in playback a -4007 with extra 3500 at position 2000 differs by 1500, above 1200, and is
        // ignored; photo mode would need more than 6000.
        int frameToleranceTime = 1000;
        if (photoMode) {
            frameToleranceTime = 5000;
        }

        if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
                (what == -4007 || what == -4001) &&
                Math.abs(extra - getCurrentPosition()) > (frameToleranceTime * 1.2)) {
            RtLogger.warn(TAG, "RTEngine Ignoring error because frame lost is too far off current time (probably due to previous seek or misplaced frame in video. Ftime=" + extra + " Ptime=" + getCurrentPosition());
            return true;
        }

        // Preparation errors -4002, -4003 and -4004 from a visual extractor are swallowed and
        // playback continues.
        if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor && (what == -4002 || what == -4004 ||
                what == -4003)) {
            RtLogger.warn(TAG, "RTEngine Ignoring error in asset preparation -- this will probably result in empty playback during this section!");
            return true;
        }

        // A -4009 seek error from a visual extractor is swallowed.
        if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4009) {
            RtLogger.warn(TAG, "RTEngine Ignoring error in seek!");
            return true;
        }

        // Anything not filtered above goes to the registered listener, whose answer is returned;
        // with no listener the error is logged and false is returned.
        if (errorListener != null)
            return errorListener.onError(wrapper, what, extra);
        else
            RtLogger.error(TAG, "RTEngine Unhandled error received from MediaProducer of type=" + wrapper.getProducerType() + " what=" + what + " extra=" + extra);

        return false;
    }

    @Override
    public void onPrepared(MediaProducerWrapper wrapper, boolean prepared) {
        // All readiness checks run under prepareLock so concurrent callbacks from extractors and
        // audio producers cannot announce preparation twice.
        synchronized (prepareLock) {
            if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor) {
                VisualExtractor caller = (VisualExtractor) wrapper.getProducer();
                RtLogger.debug(TAG, "CompositionEngine OnPrepared Caller=" + caller.getLogTag() + " CallerPlaying=" + caller.isPlaying() + " CallerPaused=" + caller.isPaused());

                // A photo section's rotation is applied to its texture unit on every callback from
                // that lane, even when prepared is false.
                if (caller == leftExtractor && caller.getMediaType() == VisualTrackSection.MediaType.photo) {
                    visualSurface.setLeftTextureUnit(caller.getPhotoRotation());
                }
                if (caller == rightExtractor && caller.getMediaType() == VisualTrackSection.MediaType.photo) {
                    visualSurface.setRightTextureUnit(caller.getPhotoRotation());
                }

                if (prepared) {
                    // Photo mode has no mixer, so a prepared visual extractor also satisfies
                    // mainPrepared.
                    if (photoMode)
                        mainPrepared = true;

                    // The first time either lane and the main audio are prepared with a listener
                    // set, asyncPrepared latches and the listener is told once with a wrapper of
                    // the concrete subtype; this branch does not check the optional audio players.
                    if (!asyncPrepared && (leftExtractor.isPrepared() || rightExtractor.isPrepared()) && mainPrepared && preparedListener != null) {
                        this.asyncPrepared = true;
                        RtLogger.debug(TAG, "RTEngine Async preparation complete (VE call)...");
                        if (photoMode)
                            preparedListener.onPrepared(new MediaProducerWrapper((RealTimesEncoder) this), true);
                        else
                            preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer) this), true);
                    } else if (asyncPrepared) {
                        // After the announcement, an extractor that finishes preparing while
                        // neither playing nor paused is started right away.
                        if (!caller.isPlaying() && !caller.isPaused()) {
                            RtLogger.debug(TAG, "Starting " + caller.getLogTag() + " from CompositionEngine.onPrepared");
                            caller.start();
                        }
                    }
                }
            } else if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer
                    || wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.audioRecorder) {
                // The first and second audio players set their own flags; any other audio player
                // or recorder counts as the main audio.
                if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer && wrapper.getProducer() == firstAudioPlayer) {
                    this.firstPlayerPrepared = true;
                } else if (wrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer && wrapper.getProducer() == secondAudioPlayer) {
                    this.secondPlayerPrepared = true;
                } else {
                    this.mainPrepared = true;
                }
                // These record which optional players exist; requiring each flag to equal its
                // prepared state means a missing player needs no preparation. With only the first
                // player present, firstPlayerPrepared must be true and secondPlayerPrepared false.
                boolean aPlayer = false, aPlayer2 = false;
                if (firstAudioPlayer != null)
                    aPlayer = true;
                if (secondAudioPlayer != null)
                    aPlayer2 = true;

                // call preparedListener only when leftExtractor or rightExtractor and mainPrepared are prepared
                if (!asyncPrepared && ((leftExtractor != null && leftExtractor.isPrepared()) || (rightExtractor != null && rightExtractor.isPrepared())
                        )) {

                    if (mainPrepared && preparedListener != null && aPlayer == firstPlayerPrepared && aPlayer2 == secondPlayerPrepared) {
                        this.asyncPrepared = true;
                        RtLogger.debug(TAG, "RTEngine Async preparation complete (MediaDevice call)...");

                        if (photoMode)
                            preparedListener.onPrepared(new MediaProducerWrapper((RealTimesEncoder) this), true);
                        else
                            preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer) this), true);
                    }
                }
            }
        }
    }

    /**
     * Needs compositionThread and visualSurface in place: it waits for the surface, loads the
     * watermark in photo mode, builds and wires both extractors, configures autoscaling, seeks
     * both lanes to zero and computes the duration.
     */
    protected void setupExtractors() {
        renderScheduler = compositionThread.getRenderHandler();
        if (renderScheduler != null)
            renderScheduler.queueSurfaceCreated();
        // Blocks until the surface exists, before the extractors are built from visualSurface's
        // left and right textures.
        compositionThread.awaitSurfaceCreated();

        // Photo mode passes 33000 and 5000 to the extractors instead of 16000 and 1000.
        long readerTime = 16 * 1000;
        long producerTime = 1 * 1000;

        if (photoMode) {
            readerTime = 33 * 1000;
            producerTime = 5 * 1000;
        }

        if (photoMode && watermarkEnabled) {
            prepareWatermark();
        }

        leftExtractor = new VisualExtractor(readerTime, producerTime, renderScheduler, leftTrack,
                windowSurface, visualSurface.getLeftSurfaceTexture(), this, profile, " L", activity);
        rightExtractor = new VisualExtractor(readerTime, producerTime, renderScheduler, rightTrack,
                windowSurface, visualSurface.getRightSurfaceTexture(), this, profile, " R", activity);

        leftExtractor.setAllowOver720p(syncEnabled);
        rightExtractor.setAllowOver720p(syncEnabled);

        // Each extractor listens to its own SurfaceTexture, so frame arrivals go straight to the
        // lane that owns it.
        leftExtractor.getSurfaceTexture().setOnFrameAvailableListener(leftExtractor);
        rightExtractor.getSurfaceTexture().setOnFrameAvailableListener(rightExtractor);

        leftExtractor.setPreparedListener(this);
        rightExtractor.setPreparedListener(this);
        leftExtractor.setSeekListener(this);
        rightExtractor.setSeekListener(this);
        leftExtractor.setErrorListener(this);
        rightExtractor.setErrorListener(this);

        EglVisualSurface.AutoScaling mode = composition.getAutoScaling();
        // Autoscaling applies only in playback with a mode other than none, and only when both the
        // cut time and the transition time are known (not -1).
        boolean autoscaling = (!photoMode && mode != EglVisualSurface.AutoScaling.none);

        if (autoscaling) {
            long start = composition.getCutTime();
            long end = composition.getTransitionTime();
            RtLogger.debug(TAG, "AutoScaling should be used. AutoScaling mode=" + mode + " start=" + start + " end=" + end);
            if (start != -1 && end != -1)
                visualSurface.setAutoScaling(mode, start, end);
            else
                RtLogger.warn(TAG, "Autoscaling will not be used as either start or end time cannot be determined!");
        }

        leftExtractor.seekToTime(0, true);
        rightExtractor.seekToTime(0, true);
        // The duration is the longer of the two lanes: a left track of 30000 and a right of 45000
        // give 45000.
        playbackDuration = this.leftTrack.getDuration();
        if (this.rightTrack.getDuration() > playbackDuration) {
            playbackDuration = this.rightTrack.getDuration();
        }
        RtLogger.info(TAG, "Playback duration expected=" + playbackDuration);
    }

    /** Called to toggle scaling mode. */
    public PhotoExtractor.Scaling getScaling() {
        renderScheduler.queueAttachSurface();
        PhotoExtractor.Scaling s = visualSurface.toggleScalingMode();
        if (paused)
            renderScheduler.queueRecording(false);
        return s;
    }

    /**
     * Polls every 50 until releasing clears, giving up after 2500; an interrupt is printed and the
     * loop keeps waiting.
     */
    public void waitForRelease() {
        long time = System.currentTimeMillis();

        while (releasing == true) {
            RtLogger.debug(TAG, "Waiting for CompositionEngine to release resources...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - time) > 2500) {
                    RtLogger.error(TAG, "Error while waiting for CompositionEngine to release resources!");
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
    }

    public void setWatermarkEnabled(boolean watermark) {
        this.watermarkEnabled = watermark;
    }

    @Override
    public void onFrame(TimestampListener caller, long pts, VisualExtractor.OutputStatus status, TrackSection section) {
        synchronized (outputLock) {
            if (caller == leftExtractor) {
                if (status == VisualExtractor.OutputStatus.newFrame) {
                    leftFramePts = pts;
                    leftFrameCount++;
                    leftNewFrame = true;
                } else
                    leftNewFrame = false;
                leftReady = true;
                leftSection = (VisualTrackSection) section;
            } else if (caller == rightExtractor) {
                if (status == VisualExtractor.OutputStatus.newFrame) {
                    rightFramePts = pts;
                    rightFrameCount++;
                    rightNewFrame = true;
                } else
                    rightNewFrame = false;
                rightReady = true;
                rightSection = (VisualTrackSection) section;
            } else if (caller == audioExtractor) {
                audioFramePts = pts;
                audioOutputCount++;
                audioOutputReady = true;
            } else
                throw new RuntimeException("Received onOutputReady from unknown source");
        }
    }

    /**
     * A null callback is ignored; otherwise it is queued on this engine's render handler, which is
     * how claimActiveEngine reaches the displaced engine's thread.
     */
    protected void queueReleaseCallback(LastFrameListener releaseCallback) {
        if (releaseCallback != null)
            renderScheduler.queueObject(releaseCallback);
    }

    @Override
    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setPreparedListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setDisplayListener(PlaybackListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setReleaseCallback(LastFrameListener releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    @Override
    public void onTextureLoaded(int textureId) {
        RtLogger.debug(TAG, "Watermark image loaded successfully!");
        visualSurface.setWatermark(textureId, watermarkStart, watermarkPosition, watermarkWidth, watermarkHeight);
        windowSurface.getEglCore().makeCurrent();
    }

    /**
     * In photo mode this must precede setupExtractors, since prepareWatermark opens
     * watermarkAsset.
     */
    public void setWatermark(String watermarkAsset, long watermarkStart, StoryPlayer.StoryWatermarkPosition watermarkPosition) {
        this.watermarkAsset = watermarkAsset;
        this.watermarkStart = watermarkStart;
        this.watermarkPosition = watermarkPosition;
    }

    /**
     * Acquires only a lock that is present and not yet held, and returns it as given; an
     * IllegalStateException returns null.
     */
    public static PowerManager.WakeLock acquireWakeLock(PowerManager.WakeLock wl) {
        try {
            if (wl != null && !wl.isHeld()) {
                wl.acquire();
                RtLogger.debug(TAG, "WakeLock acquired: " + wl.isHeld());
            } else {
                RtLogger.warn(TAG, "WakeLock not acquired! Already held=" + (wl != null && wl.isHeld()));
            }
        } catch (IllegalStateException e) {
            RtLogger.error(TAG, "Error acquireing WakeLock. Engine will work without it.");
            wl = null;
        }

        return wl;
    }

    /**
     * EGL is kept on exit after displacing another engine and otherwise follows keepAwake; the
     * render thread is shut down and awaited before the extractors are released, and the wake lock
     * goes last.
     */
    protected void releaseResources(PowerManager.WakeLock wakeLock) {
        if (previousInstanceSuspended) {
            compositionThread.setReleaseEglOnExit(false);
        } else
            compositionThread.setReleaseEglOnExit(keepAwake);

        renderScheduler.queueShutdown();
        compositionThread.awaitShutdown();
        if (leftExtractor != null)
            leftExtractor.release();
        if (rightExtractor != null)
            rightExtractor.release();
        releaseWakeLock(wakeLock);
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            // Only a present, held lock is released; any Throwable is logged.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                RtLogger.debug(TAG, "WakeLock released.");
            } else {
                RtLogger.warn(TAG, "WakeLock not released!");
            }
        } catch (Throwable t) {
            RtLogger.error(TAG, "Error releasing WakeLock. WakeLock might remain held.");
        }
    }

    protected void setWindowSurface(EglWindowSurface windowSurface) {
        this.windowSurface = windowSurface;
    }

    /**
     * Adjust the View
     *
     * @param previousScale Previous Scaling type
     * @param vWidth        Visual view width
     * @param vHeight       Visual view height
     * @param xOffset       View x offset
     * @param yOffset       View y offset
     * @param zoom          Zoom value
     * @return The new Scaling Type
     */
    public PhotoExtractor.Scaling adjustView(PhotoExtractor.Scaling previousScale, int vWidth, int vHeight, int xOffset, int yOffset, float zoom) {
        // Same sequence as getScaling: reattach the surface, apply the new view size, offsets and
        // zoom, and queue a recording pass with false while paused.
        RtLogger.info(TAG, "Adjusting view as surface size changed to w,h=" + vWidth + ", " + vHeight + " xOff,yOff=" + xOffset + ", " + yOffset +
                " Scaling=" + previousScale.toString() + " Zoom=" + zoom);

        renderScheduler.queueAttachSurface();
        PhotoExtractor.Scaling s = visualSurface.setScaling(previousScale, vWidth, vHeight, xOffset, yOffset, zoom);
        if (paused)
            renderScheduler.queueRecording(false);
        return s;
    }
}
