/*
 * Drives one offline encode of a Composition into outputFile and reports to an EncoderCallback.
 * start() calls createEncoder. createEncoder sets up an EGL context on first use, builds the
 * encoder with the watermark settings, registers this object for all four listener roles and calls
 * prepare(); onPrepared then starts the encoder. Progress is forwarded to the callback, and
 * completion produces an EncodeResult and releases the encoder. An error shows a retry/cancel
 * dialog. Its retry path sets restarting and rebuilds the encoder, and the next completion
 * callback then only clears that flag.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.opengl.GLES20;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.CompositionException;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.RtLogger;

import java.io.File;
import java.lang.ref.WeakReference;

public class EncoderController implements PreparedListener, PlaybackListener, ErrorListener, CompletionListener {

    /**
     * Weak, so the controller does not keep the activity alive; once the activity is collected,
     * the encoder is given null.
     */
    private final WeakReference<Activity> activityRef;

    private RealTimesEncoder encoder;
    /**
     * EGL context handed to each encoder; stopEncoder(true) drops it so the next createEncoder
     * makes a new one.
     */
    private EglCore glCore;

    private boolean glInitialized;

    /**
     * Guards errorShown between the error callback and the dialog handler.
     */
    private final Object encoderLock = new Object();

    private Composition composition;
    private EncoderCallback callback;

    private File outputFile;
    private File tempFile;

    /**
     * Watermark switch, true by default; setWatermark values are passed to the encoder only when
     * this is true at creation.
     */
    private boolean enabled;
    private String watermarkText;
    private long watermarkOffset;
    private StoryPlayer.StoryWatermarkPosition watermarkPosition;

    /**
     * Set while the error dialog is up, so repeated errors produce a single dialog.
     */
    private boolean errorShown;
    /**
     * Set on retry; the next onCompletion only clears it instead of reporting a finish.
     */
    private boolean restarting;

    public interface EncoderCallback {
        void onStartPosition(long position);

        void onProgress(long progress, long max);

        void onFinished(EncodeResult result, Throwable e);
    }

    /**
     * Only stores its arguments; nothing is created until start().
     */
    public EncoderController(Composition composition, File outputFile, File tempFile, EncoderCallback callback, Activity activity) {
        glInitialized = false;
        enabled = true;

        activityRef = new WeakReference<>(activity);

        this.composition = composition;

        this.callback = callback;

        this.outputFile = outputFile;
        this.tempFile = tempFile;

        errorShown = false;
        restarting = false;
    }

    /**
     * Reads the playback duration from the producer before stopEncoder releases the encoder, so
     * the result holds the final duration.
     */
    @Override
    public void onCompletion(MediaProducerWrapper mp) {
        if (!restarting) {
            if (null != callback) {
                RealTimesEncoder encoder = (RealTimesEncoder) mp.getProducer();

                EncodeResult result = new EncodeResult(outputFile, encoder.getPlaybackDuration());
                callback.onFinished(result, null);
            }

            stopEncoder(true);
        } else {
            restarting = false;
        }
    }

    /**
     * Always returns true; a second error while the dialog is open is only logged.
     */
    @Override
    public boolean onError(MediaProducerWrapper mp, final int what, final long extra) {
        RtLogger.error("RP-RealTimes", "Error has occured in composition encoder MPW=" + mp.getProducerType() + " What=" + what + " Extra=" + extra);

        // show alert only once
        synchronized (encoderLock) {
            if (errorShown) {
                return true;
            }

            errorShown = true;
        }

        AlertDialogController.showListAlertFromResources(R.string.preparing_realtimes, R.string.preparing_realtimes_fail,
                R.string.dialog_button_retry, R.string.dialog_button_cancel, null, new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int res) {
                        // A result of 1 takes the retry path; any other result reports failure.
                        if (res == 1) {
                            RtLogger.warn("RP-RealTimes", "Retrying encoding...");

                            // Set before the encoder is stopped, so the following onCompletion
                            // clears it rather than reporting a finish.
                            restarting = true;

                            stopEncoder(true); // release encoder
                            // Reinitialises GL, because stopEncoder(true) reset glInitialized.
                            createEncoder(); // re-init
                        } else {
                            RtLogger.warn("RP-RealTimes", "Encoding failed because of encoder internal error!");

                            if (null != callback) {
                                Throwable t = new CompositionException("RealTimesCompositionEncoder", what, extra);
                                callback.onFinished(null, t);
                            }

                            stopEncoder(true);
                        }

                        // Re-armed after either choice, so a later error can show the dialog
                        // again.
                        synchronized (encoderLock) {
                            errorShown = false;
                        }
                    }
                });

        return true;
    }

    @Override
    public void onPlaybackStopped(boolean audio) {}

    @Override
    public void onPlaybackPaused() {}

    @Override
    public void onRecordingProgressUpdate(int percentage) {}

    @Override
    public void onPlaybackProgressUpdate(long timestamp, long duration) {
        if (null != callback) {
            callback.onProgress(timestamp, duration); // forward
        }
    }

    @Override
    public void onPlaybackSizeUpdate(int width, int height) {}

    @Override
    public void onPlaybackStarted(boolean audio) {
        if (null != callback) {
            callback.onStartPosition(encoder.getPlaybackDuration());
        }
    }

    /**
     * Starts encoding once preparation completes; does nothing if the encoder has already been
     * released.
     */
    @Override
    public void onPrepared(MediaProducerWrapper mp, boolean audio) {
        if (encoder != null) {
            encoder.start();
        }
    }

    /**
     * Creates a new EGL context and turns off depth testing and culling; repeat calls do nothing
     * until stopEncoder(true) clears the flag.
     */
    private void initGl() {
        if (glInitialized) {
            return;
        }

        // create context for GL rendering
        glCore = new EglCore(null, 3);

        // prepare GL
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // make sure no errors exist after init
        EglCore.checkGlError("Main Activity EGL check");

        glInitialized = true;
    }

    /**
     * Refuses while an encoder exists or without a composition, so a second start() is logged and
     * ignored.
     */
    private void createEncoder() {
        if (encoder != null || composition == null) {
            RtLogger.error("RP-RealTimes", "Cannot start encoder init");
            return;
        }

        if (!glInitialized) {
            initGl();
        }

        Activity activity = activityRef.get();

        encoder = new RealTimesEncoder(outputFile, tempFile, glCore, composition, activity);

        // Watermark text and position are set only when enabled; otherwise the encoder receives
        // just the disabled flag.
        encoder.setWatermarkEnabled(enabled);

        if (enabled) {
            encoder.setWatermark(watermarkText, watermarkOffset, watermarkPosition);
        }

        // This controller receives the prepared, display, error and completion callbacks.
        encoder.setPreparedListener(this);
        encoder.setDisplayListener(this);
        encoder.setErrorListener(this);
        encoder.setCompletionListener(this);

        encoder.prepare(); // start

    }

    /**
     * Does nothing without a composition.
     */
    public void start() {
        if (composition == null) {
            return;
        }

        createEncoder();
    }

    /**
     * Only stored; the values take effect at the next createEncoder, not on a running encoder.
     */
    public void setWatermark(String watermarkText, long watermarkOffset, StoryPlayer.StoryWatermarkPosition watermarkPosition) {
        this.watermarkText = watermarkText;
        this.watermarkOffset = watermarkOffset;
        this.watermarkPosition = watermarkPosition;
    }

    /**
     * Does nothing when no encoder exists. With clean true it also drops the GL context, so the
     * next encoder gets a fresh one; with clean false, glCore is kept for reuse.
     */
    public void stopEncoder(boolean clean) {
        if (encoder != null) {
            encoder.stop();
            encoder.release();

            if (clean) {
                glInitialized = false;
                glCore = null;
            }

            encoder = null;
        }
    }

    /**
     * A change reaches a running encoder at once, but only as the on/off flag.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (null != encoder) {
                encoder.setWatermarkEnabled(enabled);
            }
        }
    }

    public static final class EncodeResult {
        private final long outputDuration;

        public EncodeResult(File outputFile, long outputDuration) {
            this.outputDuration = outputDuration;
        }

        public long getOutputDuration() {
            return outputDuration;
        }
    }
}
