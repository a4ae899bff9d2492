package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

final class ImageRenderThread extends Thread {
    private final Context context;
    private final ImageCache cache;
    private final ImageCache2 memoryCache;

    private final PriorityBlockingQueue<ImageRequest2> requestQueue;

    // Image re-scaling
    private final RectF targetRect;
    private Canvas canvas;
    private Paint paint;
    private final AtomicBoolean cancelPending;

    /**
     * Creates an image render thread.
     *
     * @param ctx   the application context
     * @param cache the image cache
     * @param memoryCache   the memory cache
     * @param name  the name given to this thread for debugging
     */
    public ImageRenderThread(Context ctx, ImageCache cache, ImageCache2 memoryCache, String name) {
        super("IRE[" + name + "]");

        context = ctx;
        // 5 is only the initial capacity; the queue grows without bound.
        requestQueue = new PriorityBlockingQueue<ImageRequest2>(5);
        this.cache = cache;
        this.memoryCache = memoryCache;
        targetRect = new RectF();
        cancelPending = new AtomicBoolean();

        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Returns the number of requests in the queue.
     * @return  the number of requests in the queue
     */
    public int getPendingCount() {
        return requestQueue.size();
    }

    /**
     * Returns whether cancellation has been requested. This method will also return true if the thread is processing
     * the requests just because it knows that they will be cancelled before they are processed.
     *
     * @return  true if cancellation has been requested, false otherwise
     */
    public boolean isCancelPending() {
        return cancelPending.get();
    }

    /**
     * Prepares the render thread for shutdown.
     */
    public void shutdown() {
        // This method is called by the image manager, not the render thread itself, so there is no race here
        cancelPending.set(true);

        try {
            // The dummy request has sequence and priority 0, so it sorts ahead of every real
            // request, and pending requests are dropped without delivery.
            requestQueue.put(new ImageRequest2(context));   // unblocks the take() call with dummy request
            interrupt();                                    // unblocks a blocking sleep() or wait()
            join();
        }
        catch (InterruptedException ex) {
            // do nothing
        }
    }

    /**
     * Runs the image render thread.
     */
    @Override
    public void run() {
        ImageRequest2 r;
        // The canvas and paint are created on this thread and used only from it, through
        // scaleBitmap() during load().
        canvas = new Canvas();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        while (true) {
            // Get the next request
            try {
                r = requestQueue.take();

                // Attach this render thread to the request. This allows the request to cancel itself and the render
                // thread it's running on atomically
                r.setRenderThread(this);
            }
            catch (InterruptedException ex) {
                // An interrupt only wakes take(); the thread stops only on the dummy request.
                continue;
            }

            // If it's a dummy request, exit
            if (r.hasNoUrl()) {
                try {
                    memoryCache.close();
                } catch(Exception e){}
                RtLogger.debug("RP-Images", "IM thread terminated");
                return;
            }


            Throwable throwable;
            boolean needsRetry = false;

            // Cancel the request, if necessary
            if (cancelPending.get()) {
                // Under shutdown, the request is cancelled so that load() delivers an empty result
                // at once.
                r.cancel();
            }

            // Try to load the image
            do {
                try {
                    // Try to load the image
                    r.load();
                    throwable = null;

                    break;
                }
                catch (Throwable th) {
                    th.printStackTrace();
                    throwable = th;
                    if(throwable instanceof OutOfMemoryError){
                        // On OutOfMemoryError the image cache is cleared to free memory before any
                        // retry.
                        cache.clear();
                    }
                }

                needsRetry = r.shouldRetry(throwable);
            } while (false);

            // Propagate the failure, unless this is a retry
            if (!needsRetry) {
                if (throwable != null) {
                    // Process failure
                    r.onFailure(throwable);

                    RtLogger.debug("RP-Images", "failedRequest(" + r.getUrl() + ") -> " + throwable);
                }
            }

	        // Detach the request from the render thread
	        r.setRenderThread(null);

            // Retry, if necessary
            if (needsRetry) {
                // Retries go straight back into the queue with no delay; getRetryTimeout() is not
                // consulted here.
                requestQueue.put(r);
            }
        }
    }

    public ImageRequest2 submit(URL url, int requestWidth, int requestHeight, int scaleMode, ImageOptions options, ImageRequestListener listener) {

        ImageRequest2 r;

        // Check whether cancellation has been requested. This is an optimization to avoid processing unnecessary
        // requests. We do it here to avoid having a dedicated thread to drain requests.
        if (!isCancelPending()) {

            // While a shutdown is pending, the caller receives a dummy request that never
            // completes or calls the listener.
            r = new ImageRequest2(context, url, requestWidth, requestHeight, scaleMode, options, listener, cache, memoryCache);
        }
        else {
            r = new ImageRequest2(context);
        }

        requestQueue.put(r);

        return r;
    }

    /**
     * Scales a bitmap using the given scaling matrix.
     *
     * @param data  the image data wrapping the bitmap to scale
     * @param matrix    the scaling matrix
     * @return  the scaled bitmap
     */
    public Bitmap scaleBitmap(ImageData data, Matrix matrix) {
        Bitmap srcBitmap = data.getBitmap();

        targetRect.set(0, 0, data.getWidth(), data.getHeight());
        matrix.mapRect(targetRect);

        // The output size is the transformed bounding box, truncated to whole pixels.
        Bitmap result = Bitmap.createBitmap((int) targetRect.width(), (int) targetRect.height(),
                srcBitmap.getConfig());

        canvas.setBitmap(result);
        canvas.drawBitmap(srcBitmap, matrix, paint);
        // The bitmap is detached so the canvas does not hold on to the result.
        canvas.setBitmap(null);

        return result;
    }
}
