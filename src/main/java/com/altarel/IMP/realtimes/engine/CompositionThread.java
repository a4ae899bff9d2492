/*
 * Runs a dedicated looper thread that owns the GL compositing surface and executes render commands
 * posted through its RenderHandler. run() builds the visual surface (encoder-backed or
 * display-backed, depending on which constructor was used), publishes the handler, sets
 * compositionRunning under stateLock and then loops. Other threads block in awaitStarted until
 * that flag is set, and only then can getRenderHandler and getVisualSurface return non-null. The
 * methods below are what RenderHandler.handleMessage dispatches to on this thread. After the
 * looper quits, run() releases the visual surface, detaches the EGL context, optionally tears down
 * the window surface and EGL core, and finally clears compositionRunning so awaitShutdown can
 * return.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Looper;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.RtLogger;

public class CompositionThread extends Thread {
    /**
     * Guards compositionRunning; awaitStarted waits on it and run() notifies it.
     */
    private final Object stateLock = new Object();
    /**
     * Guards surfaceReady; onSurfaceCreated notifies awaitSurfaceCreated through it.
     */
    private final Object surfaceLock = new Object();

    private boolean compositionRunning = false;
    private boolean surfaceReady = false;

    /**
     * Viewport listener used in display mode; the encoder constructor leaves it null.
     */
    private EglVisualSurface.ViewportListener visualConfig;
    /**
     * Set only by the encoder constructor; run() uses it to pick which EglVisualSurface
     * constructor to call.
     */
    private boolean encoderMode = false;

    private EglWindowSurface windowSurface;
    private EglVisualSurface visualSurface;

    /**
     * Receives frames in encoder mode; null in display mode.
     */
    private VideoEncoderThread videoEncoder;

    private int width;
    private int height;

    private final TransitionTrack compositorConfig;
    private final HelixVideoTranscoder.Profile profile;

    /**
     * Both constructors set this to true. It is read only after the looper exits, so it can be
     * changed at any point before shutdown.
     */
    private boolean releaseEglOnExit;

    /**
     * Volatile because run() writes it on this thread while other threads read it through
     * getRenderHandler; null until run() creates it.
     */
    private volatile RenderHandler renderHandler;

    public void setReleaseEglOnExit(boolean releaseEglOnExit) {
        this.releaseEglOnExit = releaseEglOnExit;
    }

    /**
     * Returns null until run() has created the handler; call awaitStarted first.
     */
    public RenderHandler getRenderHandler() {
        return renderHandler;
    }

    /**
     * Also null until run() has built the surface.
     */
    public EglVisualSurface getVisualSurface() {
        return visualSurface;
    }

    /**
     * Once the composition is no longer running the message is ignored.
     */
    protected void quitIfRunning() {
        // Checks the flag under the lock, then quits outside it. Looper.myLooper() resolves to
        // this thread's looper because the call arrives through RenderHandler, and quitSafely lets
        // messages already due be handled before loop() returns.
        synchronized (stateLock) {
            if (!compositionRunning) {
                return;
            }
        }

        RtLogger.debug("RP-RT-Engine", "Composition thread shutdown");
        Looper.myLooper().quitSafely();
    }

    /**
     * Creates the surface textures before setting surfaceReady, so a thread that leaves
     * awaitSurfaceCreated finds the textures already made.
     */
    public void onSurfaceCreated() {
        RtLogger.debug("RP-RT-Engine", "Composition Thread -> surfaceCreated");

        visualSurface.createSurfaceTextures();

        synchronized (surfaceLock) {
            surfaceReady = true;
            // surface created, wake the waiting thread
            surfaceLock.notify();
        }
    }

    /**
     * Blocks until onSurfaceCreated has run; an interrupt just restarts the wait, so the method
     * never returns early.
     */
    public void awaitSurfaceCreated() {
        synchronized (surfaceLock) {
            while (!surfaceReady) {
                try {
                    surfaceLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns only once run() has built the surface and handler and set the flag; an interrupt
     * just restarts the wait.
     */
    public void awaitStarted() {
        synchronized (stateLock) {
            while (!compositionRunning) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Polls the flag every 50 ms instead of waiting on the lock, and gives up after about 2.5 s
     * with an error log. For example, after roughly 50 polls with the looper still busy, it
     * returns while the thread may still be alive.
     */
    public void awaitShutdown() {
        long start = System.currentTimeMillis();
        while (true) {
            synchronized (stateLock) {
                if (!compositionRunning) {
                    return;
                }
            }

            RtLogger.debug("RP-RT-Engine", "Waiting for compositionThread to quit...");

            try {
                Thread.sleep(50);

                long end = System.currentTimeMillis();
                if (Math.abs(end - start) > 2500) {
                    RtLogger.error("RP-RT-Engine", "Error while waiting for compositionThread to quit!");
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupt is logged and polling continues.
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread body. The visual surface and handler are created here, not in the constructor, so
     * that they belong to this thread.
     */
    @Override
    public void run() {
        try {
            // Must run before RenderHandler is created, because RenderHandler's implicit
            // no-argument Handler constructor binds to the current thread's looper.
            Looper.prepare();

            visualSurface = encoderMode ?
                    new EglVisualSurface(windowSurface, videoEncoder, width, height, compositorConfig, profile) :
                    new EglVisualSurface(windowSurface, width, height, compositorConfig, profile, visualConfig);
            // The handler is created before the flag is set, so a thread released from
            // awaitStarted always finds it non-null.
            renderHandler = new RenderHandler(this);

            synchronized (stateLock) {
                compositionRunning = true;

                stateLock.notify();
            }

            // Blocks here, dispatching RenderHandler messages, until quitIfRunning quits the
            // looper.
            Looper.loop();

            RtLogger.debug("RP-RT-Engine", "Composition thread looper quit");

            visualSurface.release();

            if (windowSurface != null && windowSurface.getEglCore() != null) {
                // Detaches the EGL context from this thread before any teardown.
                windowSurface.getEglCore().makeNothingCurrent();
            } else {
                RtLogger.error("RP-RT-Engine", "Warning! Did not succeed to make current surface not current!");
            }

            if (releaseEglOnExit) {
                RtLogger.debug("RP-RT-Engine", "Starting to release EGL resources...");

                // Failures while turning off the swap interval or releasing the window surface are
                // logged and skipped, so the EGL core below is still released.
                try {
                    windowSurface.setSwapInterval(false);
                    EglCore.checkEglError("MakeDisplayCurrent");

                    windowSurface.releaseWindowSurface();
                    EglCore.checkEglError("DisplaySurfaceRelease");
                } catch (Exception ignore) {
                    RtLogger.warn("RP-RT-Engine", "Failed to make OutputSurface current when releasing");
                }

                windowSurface.getEglCore().release();

                RtLogger.debug("RP-RT-Engine", "EGL resources released...");
            }
        } catch (Throwable t) {
            RtLogger.error("RP-RT-Engine", "Error in CompositionThread Main Method!");
            t.printStackTrace();
        } finally {
            synchronized (stateLock) {
                compositionRunning = false;
            }
        }
    }

    /**
     * Only logs; the new dimensions are not applied.
     */
    protected void onSurfaceChanged(int width, int height) {
        RtLogger.debug("RP-RT-Engine", "Composition Thread -> surfaceChanged " + width + "x" + height);
    }

    /**
     * Holds CompositionEngine.sharedLock, the same lock extractPhoto holds, so texture deletion
     * and upload never overlap with each other or with other holders of that lock.
     */
    protected void releaseAndExtract(final int frameIndex) {
        synchronized (CompositionEngine.sharedLock) {
            windowSurface.setSwapInterval(false);
            PhotoExtractor.deleteTexture(frameIndex);
        }
    }

    protected void attachWindowSurface() {
        visualSurface.clearSurface(windowSurface);
    }

    protected void applyTrackUpdate(TrackUpdate update) {
        visualSurface.setLastFrame(update);
    }

    /**
     * arg1 is 1 or 0 from queueRecording; any nonzero value is passed on as true.
     */
    protected void setPlaying(int timestamp) {
        visualSurface.redrawLastFrame(timestamp != 0, false);
    }

    /**
     * Runs on this thread, so the listener is called only after every message queued before the
     * request has been handled.
     */
    protected void notifyTimestamp(TimestampRequest request) {
        request.target.onTimestamp(request.timeUs);
    }

    /**
     * Handles code 13 from queueSwapTracks and passes each field of the update to dropFrames.
     */
    protected void applyTrackSections(TrackUpdate update) {
        visualSurface.dropFrames(update.timestamp, update.audioOn, update.videoOn, update.first, update.second);
    }

    protected void extractPhoto(PhotoExtractor extractor) {
        synchronized (CompositionEngine.sharedLock) {
            windowSurface.setSwapInterval(false);
            extractor.uploadTexture();
        }
    }

    /**
     * Stops the recorders from this thread, after messages queued earlier have been handled.
     */
    protected void finishComposition(RealTimesEncoder encoder) {
        encoder.stopRecorders();
    }

    public void setFilter(RealTimesFilter filter) {
        visualSurface.applyFilter(filter);
    }

    public void setTransition(RealTimesTransition transition) {
        visualSurface.applyTransition(transition);
    }

    /**
     * Code 19 carries either a String from queueText or any object from queueObject; both reach
     * saveFrame unchanged.
     */
    public void setExtra(Object extra) {
        visualSurface.saveFrame(extra);
    }

    /**
     * Immutable payload shared by the track-update message (code 2) and the track-swap message
     * (code 13).
     */
    public static class TrackUpdate {
        public final long timestamp;
        public final boolean audioOn;
        public final boolean videoOn;
        public final VisualTrackSection first;
        public final VisualTrackSection second;

        public TrackUpdate(long timestamp, boolean audioOn, boolean videoOn, VisualTrackSection first, VisualTrackSection second) {
            this.timestamp = timestamp;
            this.audioOn = audioOn;
            this.videoOn = videoOn;
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Payload for code 10: the listener and the time value handed back to it.
     */
    public static class TimestampRequest {
        public final TimestampListener target;
        public final long timeUs;

        public TimestampRequest(TimestampListener target, long timeUs) {
            this.target = target;
            this.timeUs = timeUs;
        }
    }

    /**
     * Display-mode constructor. It only stores state; the surface is built later, in run(), on the
     * new thread.
     */
    public CompositionThread(final EglWindowSurface windowSurface, final EglVisualSurface.ViewportListener listener, int width, int height, final HelixVideoTranscoder.Profile profile, TransitionTrack compositorConfig) {
        this.windowSurface = windowSurface;
        this.width = width;
        this.height = height;
        this.compositorConfig = compositorConfig;
        this.profile = profile;
        this.releaseEglOnExit = true;
        this.visualConfig = listener;
    }

    /**
     * Encoder-mode constructor; leaves visualConfig null.
     */
    public CompositionThread(final EglWindowSurface windowSurface, VideoEncoderThread videoEncoder, int width, int height, final HelixVideoTranscoder.Profile profile, TransitionTrack compositorConfig) {
        this.encoderMode = true;
        this.windowSurface = windowSurface;
        this.videoEncoder = videoEncoder;
        this.width = width;
        this.height = height;
        this.compositorConfig = compositorConfig;
        this.profile = profile;
        this.releaseEglOnExit = true;
    }
}
