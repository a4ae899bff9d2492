/*
 * Writes the frames of an AnimationRequest to a GIF file on the executor given to the constructor
 * and reports the file and any error to a callback. Export first renders every frame, merges their
 * pixels into one reduced PixelSet and builds a median cut quantizer of at most 256 colours,
 * shared by all frames. Frames are then handled in parallel by a FrameProcessor built from the
 * renderer and that quantizer, on a pool sized to the CPU core count, while the encoder adds them
 * one by one in list order. Errors come back as a Throwable value rather than being thrown, and
 * renderAsync hands that value to the callback.
 */
package app.curation;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.AnimationRequest;
import com.altarel.IMP.animation.EncodedFrame;
import com.altarel.IMP.animation.FrameProcessor;
import com.altarel.IMP.animation.FrameRenderer;
import com.altarel.IMP.animation.GifEncoder;
import com.altarel.IMP.animation.MedianCutQuantizer;
import com.altarel.IMP.animation.PixelSet;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GifExporter implements Exporter {

    private final ExecutorService executor;
    private final FrameRenderer renderer;

    /**
     * Create a new instance.
     *
     * @param renderer The {@link FrameRenderer} instance.
     * @param executor The {@link ExecutorService} to use to move the actual export work away from the caller thread.
     */
    public GifExporter(FrameRenderer renderer, ExecutorService executor) {
        this.renderer = renderer;
        this.executor = executor;
    }

    @Override
    public Future<?> renderAsync(final AnimationRequest animationRequest, final File outputFile, final FileErrorCallback callback) {

        // The returned Future finishes when both export and callback have run; it carries no
        // value, so the outcome reaches callers only through the callback.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                Throwable error = exportGif(animationRequest, outputFile);
                if (callback != null) {
                    // The callback is called through onFinished on success too, with a null error,
                    // so callers must treat null as success.
                    callback.onFinished(outputFile, error);
                }
            }
        });
    }

    /**
     * Returns null on success or the error that ended the export; everything runs on the executor
     * thread except the per-frame processing.
     */
    private Throwable exportGif(AnimationRequest animationRequest, File outputFile) {
        RtLogger.verbose("Animation-export", "Start exporting animation to GIF");
        long start = SystemClock.elapsedRealtime();

        List<Uri> frameUris = animationRequest.getFrameUris(AnimationExportType.GIF);

        GifEncoder encoder = new GifEncoder();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            encoder.start(fileOutputStream);
            encoder.setRepeat(0);
            encoder.setFrameDelay((float) animationRequest.getDuration());

            // The palette comes from all frames together, so every frame is encoded against the
            // same colours.
            PixelSet pixels = mergeFrames(frameUris);
            MedianCutQuantizer quantizer = new MedianCutQuantizer(pixels, 256);
            final FrameProcessor processor = new FrameProcessor(renderer, quantizer);
            Throwable error = null;

            final int numCores = Runtime.getRuntime().availableProcessors();
            // Core and maximum sizes are both numCores and the queue is unbounded: on a 4-core
            // device with 20 frames, four start at once and sixteen wait in the queue.
            final ExecutorService threadPool = new ThreadPoolExecutor(numCores, numCores, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());

            // We keep only 'numCores' threads for processing alive and we use a queue to fill it with work
            List<Future<EncodedFrame>> futures = new ArrayList<>(20);
            for (final Uri uri : frameUris) {
                Future<EncodedFrame> future = threadPool.submit(new Callable<EncodedFrame>() {
                    @Override
                    public EncodedFrame call() {
                        return processor.process(uri);
                    }
                });
                futures.add(future);
            }
            // Accepts no new tasks but lets queued frames finish; threads then end, so the pool
            // needs no further shutdown call.
            threadPool.shutdown();

            // We add the frames in sequential, by iterating over 'futures'. Iterating
            // over a list of futures ensures that we add the frames in the correct order.
            for (Future<EncodedFrame> f : futures) {
                // Blocks until that frame is ready; a failure inside process surfaces as
                // ExecutionException and ends the export through the catch below.
                EncodedFrame frame = f.get();
                boolean success = encoder.addFrame(frame);
                // On a failed addFrame the loop stops early, yet the encoder is still finished,
                // the file closed and the error returned.
                if (!success) {
                    error = new RuntimeException("Error writing gif");
                    break;
                }
            }

            encoder.finish();
            fileOutputStream.close();

            long end = SystemClock.elapsedRealtime();
            RtLogger.debug("Animation-export", "Animation exported to GIF in " + (end - start));
            return error;

        } catch (IOException e) {
            // Errors are logged and returned, not thrown, so the callback receives them.
            RtLogger.errorWithThrowable("Animation-export", "Cannot save GIF", e);
            return e;

        } catch (ExecutionException | InterruptedException e) {
            RtLogger.errorWithThrowable("Animation-export", "Error saving GIF", e);
            return e;
        }
    }

    private PixelSet mergeFrames(List<Uri> frameUris) {
        PixelSet pixels = null;
        // Each frame bitmap joins one growing PixelSet; the merged set is reduced before it feeds
        // the quantizer.
        for (Uri uri : frameUris) {
            Bitmap bitmap = renderer.render(uri);
            PixelSet otherSet = new PixelSet(toPixelArray(bitmap));
            if (pixels == null) {
                pixels = otherSet;
            } else {
                pixels = PixelSet.merge(pixels, otherSet);
            }
        }

        return pixels.reduce(5);
    }

    private static int[] toPixelArray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, row by row: a 320x240 bitmap gives 76,800 values; the stride equals
        // the width, so rows are packed without gaps.
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        return pixels;
    }
}
