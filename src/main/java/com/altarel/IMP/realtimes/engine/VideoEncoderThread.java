/*
 * Runs encoder drain and stop work on a private looper thread fed by requestDrain and requestStop.
 * The constructor starts that thread and blocks until its handler exists, so the request methods
 * can be used as soon as construction returns. Drain requests are throttled: a caller waits while
 * a previous drain is still queued. requestStop posts a final drain that clears running under
 * stopLock and quits the looper; awaitStopped lets another thread wait for that, with an optional
 * timeout.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altarel.util.RtLogger;

import java.lang.ref.WeakReference;

/**
 * Drives the video encoder from its own looper thread.
 */
public class VideoEncoderThread implements Runnable {
    /**
     * Guards running for awaitStopped; handleStopRecording notifies it.
     */
    private final Object stopLock = new Object();
    /**
     * Guards ready and handler during startup and exit.
     */
    private final Object startLock = new Object();
    /**
     * Counts the 2 ms sleeps in requestDrain; the total is logged at stop.
     */
    private int waitCount = 0;

    private boolean ready;
    private boolean running;
    private volatile VideoEncoderHandler handler;

    private AVEncoderCore encoderCore;

    public VideoEncoderThread(AVEncoderCore encoderCore) {
        RtLogger.debug("RP-RT-Engine", "VideoEncoder: startRecording()");
        this.encoderCore = encoderCore;

        synchronized (startLock) {
            if (running) {
                RtLogger.warn("RP-RT-Engine", "VideoEncoder thread already running");
                return;
            }
            running = true;

            new Thread(this, "VideoEncoder").start();
            // The new thread cannot enter startLock until wait() releases it, so its notify cannot
            // be missed.
            while (!ready) {
                try {
                    startLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Drains with end-of-stream set, then clears running and wakes every awaitStopped caller.
     */
    private void handleStopRecording() {
        RtLogger.debug("RP-RT-Engine", "Video Encoder handle StopRecording");

        encoderCore.drainEncoder(AVEncoderCore.EncoderType.video, true);

        synchronized (stopLock) {
            running = false;
            RtLogger.info("RP-RT-Engine", "Total video encoder queue waits (2ms): " + waitCount);
            RtLogger.info("RP-RT-Engine", "Stop video encoding completed");
            stopLock.notifyAll();
        }
    }

    /**
     * Non-final drain of the output produced so far.
     */
    private void drainEncoder() {
        encoderCore.drainEncoder(AVEncoderCore.EncoderType.video, false);
    }

    @Override
    public void run() {
        // The handler is created after Looper.prepare on this thread, so its messages are handled
        // here.
        Looper.prepare();
        synchronized (startLock) {
            handler = new VideoEncoderHandler(this);
            ready = true;
            startLock.notify();
        }

        Looper.loop();

        RtLogger.debug("RP-RT-Engine", "Video Encoder thread exiting");

        // After the looper ends, clearing ready makes later requestDrain calls return without
        // posting.
        synchronized (startLock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    /**
     * Returns without posting if the thread is not ready. Otherwise it sleeps in 2 ms steps while
     * a drain is still queued, so a new drain is posted only after the previous one has been
     * picked up. For example, three sleeps add 3 to waitCount.
     */
    public void requestDrain() {
        synchronized (startLock) {
            if (!ready) {
                return;
            }
        }

        // 2 = drain, 1 = stop recording
        while (handler.hasMessages(2)) {
            try {
                waitCount++;
                Thread.sleep(2, 0);
            } catch (InterruptedException ie) {
                // ignore
            }
        }

        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Posts code 1, which drains to end of stream and then quits the looper.
     */
    public void requestStop() {
        RtLogger.debug("RP-RT-Engine", "Video Encoder Sending StopRecording message");

        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * Returns true at once if already stopped. A timeoutMs of 0 or less waits without limit. A
     * positive value waits once: awaitStopped(500) returns false if running is still true after
     * about 500 ms. An interrupt also returns false.
     */
    public boolean awaitStopped(long timeoutMs) {
        synchronized (stopLock) {
            while (running) {
                try {
                    if (timeoutMs <= 0L) {
                        stopLock.wait();
                    } else {
                        stopLock.wait(timeoutMs);

                        if (running) {
                            RtLogger.warn("RP-RT-Engine", "Video Encoder Waiting for stop elapsed allowed acceptable period");

                            return false;
                        }
                    }
                } catch (InterruptedException ie) {
                    RtLogger.warn("RP-RT-Engine", "Video Encoder Waiting for stop interrupted!");

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Static and holding a weak reference, so queued messages do not keep the encoder thread
     * object reachable.
     */
    private static class VideoEncoderHandler extends Handler {
        private WeakReference<VideoEncoderThread> owner;

        public VideoEncoderHandler(VideoEncoderThread aVideoEncoderThread) {
            owner = new WeakReference<>(aVideoEncoderThread);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            VideoEncoderThread videoEncoder = owner.get();

            if (videoEncoder == null) {
                RtLogger.warn("RP-RT-Engine", "Video Encoder Handler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case 2:
                    videoEncoder.drainEncoder();
                    break;
                case 1:
                    videoEncoder.handleStopRecording();
                    // Quits after the stop work, letting run() clear ready and handler.
                    Looper.myLooper().quitSafely();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
