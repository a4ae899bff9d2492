package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * ImageManager defines a high level asynchronous / synchronous API for loading images for display.
 * <p/>
 * Accessed via ImageManager.getInstance().  The method ImageManager.acquire/release must be called the first
 * time the instance is used and the last time it is used for the app.
 */
public final class ImageManager {

    private static ImageManager instance;
    private static int refCount = 0;

    private final Context context;
    private ImageCache cache;
    private ImageCache2 diskCache;
    private ImageRenderThread[] workers;
    private ImageRequestDispatcher dispatcher;
    private ImageOptions defaultOptions;

    private ImageManager(Context context) {
        this.context = context;

        // initialize the memory cache
        cache = new ImageCache();
        // The cache gets 17% to 30% of the heap, aiming for four full-screen bitmaps.
        int maxSize = ImageCache.computeMaxSize(context, 0.17f, 0.3f, 4f);
        cache.setMaxSize(maxSize);

        // initialize the disk cache
        diskCache = new ImageCache2(context);
        diskCache.open();

        defaultOptions = new ImageOptions();

        // create the workers
        final int WORKER_COUNT = 3;
        workers = new ImageRenderThread[WORKER_COUNT];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new ImageRenderThread(context, cache, diskCache, Integer.toString(i));
            workers[i].start();
        }

        // create the dispatcher thread
        dispatcher = new ImageRequestDispatcher();
        dispatcher.start();

        int memSize = (int)(Runtime.getRuntime().maxMemory() / 1024);
        int ramCacheSize = cache.getMaxSize()/ 1024;
        long diskCacheMaxSize = diskCache.getMaxSize() / 1024;
        long diskCacheSize = diskCache.currentSize() / 1024;

        RtLogger.debug("RP-Images", "----------------------");
        RtLogger.debug("RP-Images", String.format("Memory size: %,d KB", memSize));
        RtLogger.debug("RP-Images", String.format("RAM max cache size: %,d KB", ramCacheSize));
        RtLogger.debug("RP-Images", String.format("Persistent max cache size: %,d KB", diskCacheMaxSize));
        // If the disk cache maximum is zero, this percentage prints as NaN or infinity.
        RtLogger.debug("RP-Images", String.format("Persistent used cache size: %,d KB  (%.2f%%)", diskCacheSize, (double)diskCacheSize * 100 /diskCacheMaxSize));
        RtLogger.debug("RP-Images", "----------------------");
    }


    /**
     * Access the ImageManager singleton.  This function is reference counted and keeps track of how
     * many client are using the instance.  The first client creates the instance, and
     * the last removes releases it.
     *
     * @param context the context
     */
    public static synchronized void acquire(Context context) {
        if (refCount == 0)
            instance = new ImageManager(context.getApplicationContext());
        ++refCount;
    }


    /**
     * Release a client using the ImageManager instance. When the last client releases the instance,
     * it is closed, and can no longer be used by any other clients until another client calls
     * acquire().
     */
    public static synchronized void release() {
        --refCount;

        // Extra release calls are tolerated, and the count is reset to 0.
        if (refCount <= 0) {
            if (instance != null) {
                try {

                    instance.shutdown();

                } catch (Exception e) {
                    // ignore any close/terminate exceptions
                }
            }
            refCount = 0;
            instance = null;
        }
    }


    /**
     * Get the ImageManager singleton instance.
     *
     * @return the ImageManager instance, or null if the app has not called ImageManager.acquire(Context)
     */
    public static ImageManager getInstance() {
        return instance;
    }


    /**
     * Permanently shuts-down the imaging system.  After shutdown is called no other calls should be made into
     * ImageManager.
     */
    private void shutdown() {
        RtLogger.debug("RP-Images", "onClose()");

        // shutdown the worker and dispatcher threads
        for (int i=0; i < workers.length; i++) {
			workers[i].shutdown();
		}
        // The threads are asked to stop; this does not wait for them to finish.
        dispatcher.requestQuit();
    }



    /**
     * Removes all bitmaps from the memory cache.
     */
    public void clearCache() {
        cache.clear();
    }


    /**
     * Immediately returns the cached ImageData if the image exists in the memory cache, otherwise null is returned.
     *
     * @param url       the URL of the image.
     * @param w         the width, or -1.
     * @param h         the height, or -1.
     * @param scaleMode one of 0 (fill), 1 (aspect-fit), 2 (aspect-fill) or 3 (closest size)
     * @return returns a complete ImageData instance, with processed bitmap, or null if the image is not in the cache.
     * Note: the width and height of the bitmap may not match the destination size, but will still be scaled to fit
     * when drawn.
     */
    public ImageData getCachedImage(URL url, int w, int h, int scaleMode) {
        // Mode 3 (closest size) is accepted only for cache lookups, not for requestImage.
        if (scaleMode < 0 || scaleMode > 3)
            throw new IllegalArgumentException();

        if (url == null)
            return null;

        return cache.getImage(url.getSpec(), w, h, scaleMode);
    }

    public androidx.exifinterface.media.ExifInterface openSource(URL url) throws IOException {
        if (!url.isLocal()) {
            String key = url.getSpec();
            return diskCache.get(key);
        } else {
            return new androidx.exifinterface.media.ExifInterface(url.getPath());
        }
    }

    /**
     * Initiates a bitmap decode request. The result is returned asynchronously. If the bitmap is
     * already in the cache the request may return immediately. A non-null ImageRequestListener must
     * always be supplied.
     *
     * @param url       the URL of the image.
     * @param reqWidth  the required width of the image.
     * @param reqHeight the required height of the image.
     * @param scaleMode one of: 0 (fill), 1 (aspect-fit), 2 (aspect-fill).
     * @param options   options to affect image decoding, or null.
     * @param listener  listener with callback to invoke when the bitmap has been decoded.
     * @return the ImageRequest2 instance representing the request.
     */
    public ImageRequest2 requestImage(URL url, int reqWidth, int reqHeight, int scaleMode, ImageOptions options, ImageRequestListener listener) {
        if (listener == null || url == null)
            throw null;

        if (scaleMode < 0 || scaleMode > 2)
            throw new IllegalArgumentException();

        // select a worker to process request
        ImageRenderThread worker = workers[1];
        int minPendingCount = worker.getPendingCount();

        // Picks the less loaded of workers 1 and 2.
        for (int i = 1; i < 3; i++) {
            int pendingCount = workers[i].getPendingCount();
            if (pendingCount < minPendingCount) {
                worker = workers[i];
                minPendingCount = pendingCount;
            }
        }

        // Local request: use the local images thread when all other workers are busy.
        if (url.isLocal() && minPendingCount != 0) {
            worker = workers[0];
        }

        return worker.submit(url, reqWidth, reqHeight, scaleMode, (options == null)? defaultOptions : options, listener);
    }


    /**
     * Threaded version of the asynchronous API that blocks the caller until the asynchronous versions
     * returns.
     */
    public ImageData loadImage(URL url, int reqWidth, int reqHeight, int scaleMode, ImageOptions options) throws IOException {
        if (url == null)
            throw new NullPointerException();

        if (scaleMode < 0 || scaleMode > 2)
            throw new IllegalArgumentException();

        SyncRequestListener requestListener = new SyncRequestListener();
        // Every decode is asynchronous; this thread blocks on the semaphore until the callback
        // releases it.
        requestImage(url, reqWidth, reqHeight, scaleMode, options, requestListener);

        // block the calling thread waiting for the system to return
        requestListener.await();

        if (requestListener.error != null) {
            if (requestListener.error instanceof IOException) {
                throw (IOException) requestListener.error;
            } else {
                throw new IOException(requestListener.error);
            }

        } else {
            // the associated bitmap (which is null, if a complete failure)
            return requestListener.result;
        }
    }


    // SyncRequestListener defines the status of the request, either contains the image, or an error.
    private class SyncRequestListener implements ImageRequestListener {
        private Semaphore semaphore;
        public ImageData result;
        public Throwable error;

        public SyncRequestListener() {
            semaphore = new Semaphore(0);
        }

        @Override
        public void imageRequestDidComplete(ImageRequest2 request, ImageData result, Throwable error) {
            this.result = result;
            this.error = error;
            semaphore.release();
        }

        public void await() {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                // An interrupted wait is reported as an error and wrapped in an IOException by
                // loadImage.
                error = e;
            }
        }
    }

    public void cancelRequest(ImageRequest2 request) {
        // Cancellation is queued on the dispatcher thread, not applied immediately.
        dispatcher.enqueue(request);
    }

    /**
     * Resolves, if necessary, the given asset url into a fully specified url complete with the required decoding spec.
     *
     * @param path the url of the image resource.
     * @return the resolved URL.
     */
    public URL resolveImageUrl(String path, int reqWidth, int reqHeight, int scaleMode) throws IOException {
        return LocalMediaImageLoader.buildAssetUrl(path, reqWidth, reqHeight, scaleMode);
    }


    /**
     * Resolves the given internal imaging system unique media id to a fully specified image URL.
     *
     * @param mediaId   the media id.
     * @param sampleSize the sample size of the decoded image
     * @return the resolved URL.
     */
    public URL resolveMediaUrl(long mediaId, int sampleSize) throws IOException {
        return LocalMediaImageLoader.buildAssetUrlFromId(mediaId, sampleSize);
    }

    /**
     * Builds a URL for video frame
     *
     * @param dataUri the url of the image resource.
     * @return the produced URL.
     */
    public URL buildUrl(String dataUri, long frame, int sampleSize) {
        return VideoFrameLoader.buildUrl(dataUri, frame, sampleSize);
    }

    /**
     * Builds and returns the root URL for a story.
     *
     * @param story the story
     * @return the URL
     */
    public static URL storyThumbnailUrl(Story story, long thumbnailId) {
        return StoryUrlBuilder.buildUrl(story, thumbnailId);
    }

    static String scaleModeName(int mode) {
        String name = "unknown";
        switch (mode) {
            case 0:
                name = "fill";
                break;

            case 1:
                name = "aspect-fit";
                break;

            case 2:
                name = "aspect-fill";
                break;
        }
        return name;
    }
}
