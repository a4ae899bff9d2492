/*
 * Message front-end for a CompositionThread. Each queue method posts a numbered message, and
 * handleMessage, running on that thread's looper, maps the number back to the matching
 * CompositionThread method. Senders may be on any thread; the work runs on the composition thread
 * in posting order. The thread is held weakly, so messages handled after it has been collected are
 * dropped with a warning, and exceptions from any handler are logged instead of ending the looper.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.util.RtLogger;

import java.lang.ref.WeakReference;

public class RenderHandler extends Handler {
    /**
     * Weak, so pending messages do not keep the thread object reachable.
     */
    private WeakReference<CompositionThread> owner;

    /**
     * Relies on the implicit no-argument Handler constructor, so it must be created on a thread
     * with a prepared Looper, as CompositionThread.run does.
     */
    public RenderHandler(CompositionThread compositionThread) {
        owner = new WeakReference<>(compositionThread);
    }

    public void queueSurfaceCreated() {
        sendMessage(obtainMessage(0));
    }

    public void queueAttachSurface() {
        sendMessage(obtainMessage(7));
    }

    public void queueFinish(RealTimesEncoder encoder) {
        sendMessage(obtainMessage(15, encoder));
    }

    /**
     * Code 2; the timestamp and flags travel in an immutable TrackUpdate.
     */
    public void queueTrackUpdate(long timestamp, boolean audioOn, boolean videoOn, VisualTrackSection first, VisualTrackSection second) {
        sendMessage(obtainMessage(2, new CompositionThread.TrackUpdate(timestamp, audioOn, videoOn, first, second)));
    }

    /**
     * The boolean is encoded in arg1 as 1 or 0.
     */
    public void queueRecording(boolean playImmediately) {
        sendMessage(obtainMessage(17, playImmediately ? 1 : 0, 0));
    }

    /**
     * Before posting the quit message, polls every 50 ms until none of the listed codes is still
     * queued; codes 0, 10, 15 and 20 are not checked. If 2.5 s pass first, it logs and returns
     * without sending code 3, so the thread keeps running.
     */
    public void queueShutdown() {
        long start = System.currentTimeMillis();
        while (hasMessages(7) ||
                hasMessages(2) ||
                hasMessages(13) ||
                hasMessages(17) ||
                hasMessages(19) ||
                hasMessages(18) ||
                hasMessages(12) ||
                hasMessages(16)) {

            RtLogger.debug("RP-RT-Engine", "Waiting to send compositionThread shutdown...");

            try {
                Thread.sleep(50);

                long end = System.currentTimeMillis();
                if (Math.abs(end - start) > 2500) {
                    RtLogger.error("RP-RT-Engine", "Error while waiting for compositionThread shutdown request!");
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupt is logged and polling continues.
                e.printStackTrace();
            }
        }

        // Shutdown is acted on only while composition is running; see quitIfRunning.
        sendMessage(obtainMessage(3));
    }

    /**
     * Code 10; the listener is called back on the composition thread once earlier messages have
     * been handled.
     */
    public void queueTimestamp(TimestampListener listener, long timeUs) {
        sendMessage(obtainMessage(10, new CompositionThread.TimestampRequest(listener, timeUs)));
    }

    public void queuePhotoExtract(PhotoExtractor extractor) {
        sendMessage(obtainMessage(12, extractor));
    }

    public void queueSwapTracks(long timestamp, boolean audioOn, boolean videoOn, VisualTrackSection first, VisualTrackSection second) {
        sendMessage(obtainMessage(13, new CompositionThread.TrackUpdate(timestamp, audioOn, videoOn, first, second)));
    }

    /**
     * Code 16; the index travels in arg1.
     */
    public void queueFrameAt(int index) {
        sendMessage(obtainMessage(16, index, 0));
    }

    public void queueFilter(RealTimesFilter filter) {
        sendMessage(obtainMessage(18, filter));
    }

    public void queueTransition(RealTimesTransition transition) {
        sendMessage(obtainMessage(20, transition));
    }

    public void queueText(String text) {
        sendMessage(obtainMessage(19, text));
    }

    /**
     * Shares code 19 with queueText, so the receiver cannot tell the two apart by code.
     */
    public void queueObject(Object blurRadius) {
        sendMessage(obtainMessage(19, blurRadius));
    }

    @Override
    public void handleMessage(Message inputMessage) {
        int what = inputMessage.what;

        // The owner may have been collected; the message is then dropped.
        CompositionThread compositionThread = owner.get();
        if (compositionThread == null) {
            RtLogger.warn("RP-RT-Engine", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        try {
            // message codes match the queue* senders above; 1 is surface changed
            switch (what) {
                case 0:
                    compositionThread.onSurfaceCreated();
                    break;
                case 1:
                    compositionThread.onSurfaceChanged(inputMessage.arg1, inputMessage.arg2);
                    break;
                case 7:
                    compositionThread.attachWindowSurface();
                    break;
                case 2:
                    compositionThread.applyTrackUpdate((CompositionThread.TrackUpdate) inputMessage.obj);
                    break;
                case 13:
                    compositionThread.applyTrackSections((CompositionThread.TrackUpdate) inputMessage.obj);
                    break;
                case 17:
                    compositionThread.setPlaying(inputMessage.arg1);
                    break;
                case 3:
                    compositionThread.quitIfRunning();
                    break;
                case 10:
                    compositionThread.notifyTimestamp((CompositionThread.TimestampRequest) inputMessage.obj);
                    break;
                case 16:
                    compositionThread.releaseAndExtract(inputMessage.arg1);
                    break;
                case 12:
                    compositionThread.extractPhoto(((PhotoExtractor) inputMessage.obj));
                    break;
                case 15:
                    compositionThread.finishComposition(((RealTimesEncoder) inputMessage.obj));
                    break;
                case 18:
                    compositionThread.setFilter(((RealTimesFilter) inputMessage.obj));
                    break;
                case 19:
                    compositionThread.setExtra(inputMessage.obj);
                    break;
                case 20:
                    compositionThread.setTransition(((RealTimesTransition) inputMessage.obj));
                    break;
                default:
                    // Unknown codes throw, and the catch below turns that into a log entry.
                    throw new RuntimeException("unknown message " + what);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps one failed command from stopping the looper, so later
            // messages still run.
            RtLogger.error("RP-RT-Engine", "Error while processing compositionThread message: " + what);
            RtLogger.errorWithThrowable("RP-RT-Engine", "compositionThread error: ", t);
        }
    }
}
