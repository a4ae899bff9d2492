package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

/**
 * An image request in the image manager.
 */
public final class ImageRequest2 implements Comparable<ImageRequest2> {
    /**
     * At most two retries are granted, so the largest retry count a request reaches is 2.
     */
    static private final int RETRY_COUNT_MAX = 2;
    /**
     * Indexed by the socket timeout count; only the first three entries are reachable because
     * retries stop at two.
     */
    static private final int[] retryDelays = new int[] { 2000, 4000, 8000 };

    /**
     * Starts at 1 so real requests never share sequence 0 with the dummy request.
     */
    static private final AtomicInteger sequenceCounter = new AtomicInteger(1);

    // Data fields
    private final int sequence;
    /**
     * Lower values sort first: quality times 3, plus 0 for a resource, 1 for a local URL and 2 for
     * a remote one. With quality 50, a remote URL gets 152 and a resource gets 150.
     */
    private final int priority;             // priority is a composite of request type + quality
    private final String cacheKey;
    private final URL url;
    private ImageRequestListener listener;
    private final int requestWidth;
    private final int requestHeight;
    private final int scaleMode;
    private final ImageOptions options;
    private final BitmapFactory.Options decodeOptions;

    // Retry state
    private byte retryCount;
    /**
     * Counts socket timeouts only; it selects the retry delay and is never reset.
     */
    private byte socketTimeoutCount;
    /**
     * Set when the last retried failure was an OutOfMemoryError, so that a second one in a row
     * stops retrying.
     */
    private boolean outOfMemory;
    private boolean canceled;
    /**
     * Once set, cancel() no longer releases the loader.
     */
    private boolean completed;

    // References
    private final Context context;
    private final ImageCache cache;
    private final ImageCache2 memoryCache;
    private ImageProvider loader;
    private ImageRenderThread renderThread;

    /**
     * Construct an image request.
     *
     * @param ctx   the application context
     * @param url   the image URL
     * @param width the requested width
     * @param height    the requested height
     * @param mode  the scaling mode
     * @param options   image options
     * @param listener  the request listener
     * @param cache the image cache
     * @param memoryCache   the memory cache
     */
    ImageRequest2(Context ctx, URL url, int width, int height, int mode, ImageOptions options, ImageRequestListener listener, ImageCache cache, ImageCache2 memoryCache) {
        context = ctx;
        // The parameter is replaced before it is stored, so priority and the cache key come from
        // the resolved URL.
        url = resolveUrl(url);
        this.url = url;
        requestWidth = width;
        requestHeight = height;
        scaleMode = mode;
        this.options = options;
        this.listener = listener;
        retryCount = 0;
        socketTimeoutCount = 0;
        sequence = sequenceCounter.getAndIncrement();
        // The scheme position 0..2 stays below the quality step of 3, so quality always outranks
        // the URL kind.
        priority = options.getQuality() * 3 + (url.isResource() ? 0 : (url.isLocal() ? 1 : 2));
        cacheKey = url.getSpec();
        this.cache = cache;
        this.memoryCache = memoryCache;
        decodeOptions = new BitmapFactory.Options();
        // Dithering is enabled only for RGB_565 decoding, where the reduced colour depth benefits
        // from it.
        decodeOptions.inDither = !options.isHighQuality();
        decodeOptions.inPreferredConfig = options.isHighQuality() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    }

    /**
     * Construct a dummy image request that can be used to unblock threads waiting on the request queue.
     *
     * @param ctx   the application context
     */
    ImageRequest2(Context ctx) {
        // A request with no URL, used as a shutdown marker; hasNoUrl() is its only meaningful
        // property, and load() or equals() would fail on its null fields.
        context = ctx;
        url = null;
        requestWidth = -1;
        requestHeight = -1;
        scaleMode = 1;
        options = null;
        listener = null;
        retryCount = 0;
        socketTimeoutCount = 0;
        sequence = 0;
        priority = 0;
        cacheKey = null;
        cache = null;
        memoryCache = null;
        decodeOptions = null;
    }

    /**
     * Cancel the request.
     */
    public void cancel() {
        ImageProvider l;
        // The loader is read under the lock, but release() is called outside it, so a slow release
        // cannot block the render thread on this monitor.
        synchronized (this) {
            if (completed) return;

            l = loader;
            canceled = true;
        }
        if (l != null) {
            l.release();
        }
    }

    BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;
    }

    /**
     * Tests if this request is equal to the specified object.
     *
     * @param o the object
     * @return  true if they are equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageRequest2) {
            ImageRequest2 r = (ImageRequest2)o;
            // Both requests must have a URL; calling this on the dummy request throws.
            return url.equals(r.url) && requestWidth == r.requestWidth && requestHeight == r.requestHeight &&
                    scaleMode == r.scaleMode && listener == r.listener;
        }
        else {
            return false;
        }
    }

    String getKey() {
        return cacheKey;
    }

    ImageCache2 getMemoryCache() {
        return memoryCache;
    }

    ImageOptions getOptions() {
        return options;
    }

    /**
     * Returns a hash code for this request.
     */
    @Override
    public int hashCode() {
        // OR-combining the fields loses bits, but equal requests still hash alike, which is all
        // the hashCode contract needs.
        return (listener != null ? listener.hashCode() : 0) | (url != null ? url.hashCode() : 0) | (requestWidth << 7) |
                (requestHeight << 2) | (scaleMode << 1);
    }

    /**
     * Loads an image. This method is invoked by the render thread to load the image. It checks the cache and if the
     * image isn't found gets it from its source.
     *
     * @throws IOException  if unable to retrieve the image
     */
    void load() throws IOException {
        // Mode 0 skips the memory cache when the disk cache hits; mode 1 also requires a matching
        // sample size.
        int mode = options.getMode();
        boolean cacheResult = options.isCacheResult();
        boolean allowDownscale = options.isAllowDownscale();

        {
            boolean c;
            synchronized (this) {
                c = canceled;
            }
            // A request cancelled before it started still completes, with an empty result.
            if (c) {
                deliverEmpty();
                return;
            }
        }

        ImageData data = fetchCached();
        ImageData fromCache = data;
        ImageData cachedMemoryImage = null;
        if ((cachedMemoryImage = selectCachedEntry(data)) != null) {
            data = cachedMemoryImage;
        }
        ImageProvider thisLoader = ImageProviderResolver.providerFor(url);
        ImageRequest request = thisLoader.resolveSpec(url, requestWidth, requestHeight);

        // A null spec means the source cannot serve this size; this becomes a
        // FileNotFoundException, which shouldRetry does not retry.
        if (request == null) {
            throw new FileNotFoundException(url.toString());
        }

        if (data != null) {
            // In mode 1 the cached image must have been decoded at the sample size of the resolved request
            if (mode == 1) {
                // The bitmap id holds the sample size the cached image was decoded with.
                if (data.getBitmapId() != request.getSampleSize()) {
                    data = null;
                }
            }
        }

        // A match from the memory cache is fetched again from it as a type 1 entry
        if (cachedMemoryImage != null && data == cachedMemoryImage) {
            data = memoryCache.getBitmap(cacheKey, requestWidth, requestHeight, getDecodeOptions(), 1);
        }

        // If we didn't have anything in cache, try loading an image from its source
        if (data == null) {
            boolean c;
            synchronized (this) {
                c = canceled;

                // The loader is published under the lock so that a concurrent cancel() can release
                // it during decode.
                loader = thisLoader;
            }

            // When downscaling is off, only non-remote sources may be decoded here; a remote miss
            // then ends in FileNotFoundException.
            if (!c && (allowDownscale || !thisLoader.isRemote())) {
                String message = "Request(" + url + ").loadImage(" + request + ")";
                RtLogger.info("RP-Images", message);

                data = loader.decode(this, request, context);
            }
        }

        // The image was loaded, either from the cache or from an image loader. Process it before returning it.
        {
            boolean c;
            synchronized (this) {
                c = canceled;

                // Cleared before delivery so that a later cancel() does not release a finished
                // loader.
                loader = null;
            }
            if (c) {
                deliverEmpty();
                return;
            }
            else if (data == null) {
                deliverError(new FileNotFoundException(url.getSpec()));
            }
            else {
                // Identity with fromCache marks a disk-cache hit; a memory-cache hit counts as not
                // cached and may be cached again.
                processResult(data, data == fromCache, cacheResult);
            }
        }
    }

    /**
     * Returns the URL this request is for.
     *
     * @return  the URL
     */
    public URL getUrl() {
        return url;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    boolean hasNoUrl() {
        return url == null;
    }

    /**
     * @hide
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("ImageRequest = {");
        result.append("\n seq: ").append(sequence);
        result.append(", pri: ").append(priority);
        result.append("\n ").append(url);
        result.append("\n (").append(requestWidth).append(", ").append(requestHeight).append(")");
        result.append("\n ").append(ImageManager.scaleModeName(scaleMode));
        result.append("\n retry: ").append(retryCount);
        result.append("\n}\n");

        return result.toString();
    }

    void setRenderThread(ImageRenderThread renderThread) {
        this.renderThread = renderThread;
    }

    /**
     * Checks the cache for the requested image. It also checks whether the cache contains one that's already
     * been scaled to the desired size.
     *
     * @return data cached
     */
    private ImageData fetchCached() {
        return cache.getImage(cacheKey, requestWidth, requestHeight, 3);
    }

    // Looks up the memory cache. Its entry is returned when there is no cached entry, or when its scale error
    // is smaller than that of the cached entry in both directions.
    private ImageData selectCachedEntry(ImageData CacheEntry) {
        ImageData generic;
        // A disk hit with an unknown requested size, or in mode 0, is used as is without
        // consulting the memory cache.
        if (CacheEntry != null && (requestWidth < 0 || requestHeight < 0
                || options.getMode() == 0) ) {
            generic=null;
        } else {
            generic = memoryCache.getBitmap(cacheKey,requestWidth,requestHeight,getDecodeOptions(),0);
            if(generic == null){
                return null;
            }
            if(CacheEntry!=null) {
                PointF entryPointError = CacheEntry.getScaleError(requestWidth, requestHeight, scaleMode);
                PointF genericPointError = generic.getScaleError(requestWidth, requestHeight, scaleMode);
                // The memory entry must be strictly better on both axes; ties favour the disk
                // entry.
                if (genericPointError.x < entryPointError.x &&
                        genericPointError.y < entryPointError.y) {
                    return generic;
                }
            }else{
                return generic;
            }
        }
        return null;
    }

    /**
     * Processes the result before returning it to the listener. Depending on the request, this method will scale the
     * loaded image and/or cache it.
     *
     * @param data  the image data loaded
     * @param cached    true if the image was retrieved from the cache, false otherwise
     * @param cacheResult   true to cache the image, false otherwise
     */
    private void processResult(ImageData data, boolean cached, boolean cacheResult) {
        // Resize the image, if necessary
        int sampleSize = options.getSampleSize();
        int bitmapId;

        boolean isRotate = options.isRotate();
        Bitmap bitmap = data.getBitmap();
        int orientation = data.getOrientation();
        int nativeFlags = data.isNativeFlag() ? 1 : 0;

        bitmapId = data.getBitmapId();
        Matrix orientationMatrix;

        if (isRotate) {
            // Construct an orientation matrix
            orientationMatrix = data.getOrientationMatrix();
        }
        else {
            // Leave image in original orientation
            orientationMatrix = new Matrix();
        }

        // Construct a scaling matrix: 2 scales to the request, 1 only scales down
        float sx,sy;
        // Any sample size other than 1 or 2 leaves the image unscaled.
        switch (sampleSize) {
            case 2 :
                PointF s = data.computeScale(requestWidth, requestHeight, scaleMode);
                sx = s.x;
                sy = s.y;
                break;

            case 1 :
                s = data.computeScale(requestWidth, requestHeight, scaleMode);

                // Upscaling is suppressed only when both axes would grow; if either shrinks, both
                // scales are applied as computed.
                if (s.x >= 1 && s.y >= 1) {
                    sx = 1;
                    sy = 1;

                    break;
                }

                sx = s.x;
                sy = s.y;
                break;

            default :
                sx = 1;
                sy = 1;
                break;
        }

        // Limit the image to the configured maximum edge size and total pixel count
        int maxReturnedWidth = AppConfigProvider.getAppConfig().getMaxImageEdgeSize();
        int maxReturnedHeight = AppConfigProvider.getAppConfig().getMaxImageEdgeSize();
        int maxReturnedTotalSize = AppConfigProvider.getAppConfig().getMaxImagePixelCount();
        int fullWidth = (int) (data.getDisplayWidth() * sx);
        int fullHeight = (int) (data.getDisplayHeight() * sy);


        // The area limit is applied first. The square root scales both axes evenly: 4000x3000
        // against a 3,000,000-pixel limit gives sqrt(4) = 2, so the result is 2000x1500.
        if (fullWidth * fullHeight > maxReturnedTotalSize) {
            double innerScale = Math.sqrt(fullWidth * fullHeight / (double) maxReturnedTotalSize);
            sx /= innerScale;
            sy /= innerScale;

            fullWidth = (int) (data.getDisplayWidth() * sx);
            fullHeight = (int) (data.getDisplayHeight() * sy);
        }


        // The edge limit is applied after the area limit and scales both axes by the same factor
        // to keep the aspect ratio.
        if (fullWidth > maxReturnedWidth || fullHeight > maxReturnedHeight) {
            float innerScale = Math.min(maxReturnedWidth / (float) fullWidth,  maxReturnedHeight / (float) fullHeight);
            sx *= innerScale;
            sy *= innerScale;
        }

        // Add up all the matrix transforms
        orientationMatrix.postScale(sx, sy);

        boolean mutableCallback = false;

        // An identity matrix reuses the source bitmap without copying it.
        if (!orientationMatrix.isIdentity()) {
            // Render the transformed image into a new bitmap
            int sourceImageSizeInPixels = data.getWidth() * data.getHeight();

            bitmap = renderThread.scaleBitmap(data, orientationMatrix);

            int destImageSizeInPixels = bitmap.getWidth() * bitmap.getHeight();

            if (isRotate){
                // The rotation is baked into the pixels, so the result reports the default
                // orientation 1.
                orientation = 1;
            }

            // The native flag survives only if the pixel count is unchanged, for example with a
            // pure rotation.
            if(sourceImageSizeInPixels != destImageSizeInPixels){
                nativeFlags = 0;
            }
        }
        else{
            // An untransformed disk-cache hit is not written back, since the cache already holds
            // it.
            mutableCallback = cached;
        }

        // Cache the result unless it came unchanged from the cache
        if (cacheResult && !mutableCallback && !isCanceled()) {
            PointF scalePoint = data.computeScale(requestWidth, requestHeight, scaleMode);
            // Flag 2 marks a uniform scale, where x and y differ by less than 0.001.
            int cacheFlags = Math.abs(scalePoint.x - scalePoint.y) < 0.001 ? nativeFlags | 2 : nativeFlags;
            cache.putImage(cacheKey, bitmap, orientation, bitmapId, 1, cacheFlags);
        }

        deliver(new ImageData(bitmap, orientation, nativeFlags != 0, bitmapId), null);
    }

    /**
     * Delivers an empty response. Nothing gets scheduled on the calling thread's message queue.
     */
    private void deliverEmpty() {
        deliver(null, null);
    }

    /**
     * Delivers an error. Nothing gets scheduled on the calling thread's message queue.
     *
     * @param throwable throwable generated for the request
     */
    private void deliverError(Throwable throwable) {
        deliver(null, throwable);
    }

    /**
     * Delivers a result. Nothing gets scheduled on the calling thread's message queue.
     *
     * @param result    the result, or null if the request was canceled
     * @param throwable the reference error, or null unless the result is null
     */
    private void deliver(ImageData result, Throwable throwable) {
        boolean canceled;

        synchronized (this) {
            canceled = this.canceled;

            // Delivery always marks the request completed, even when it was cancelled.
            completed = true;
        }

        // A cancelled request always reports a null result and a null error, whatever was loaded.
        if (canceled) {
            result = null;
            throwable = null;
        }

        if (throwable == null) {
            RtLogger.info("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + result);
        }
        else {
            RtLogger.error("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + result +
                    ", " + throwable);
        }
        // Listener exceptions are caught so that they cannot kill the render thread.
        try {
            listener.imageRequestDidComplete(this, result, throwable);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks whether the request should be retried.
     *
     * @param throwable the cause of the failure
     * @return  true if it should be retried, false otherwise
     */
    boolean shouldRetry(Throwable throwable) {
        if (isCanceled()) {
            return false;
        }
        else if (retryCount >= RETRY_COUNT_MAX) {
            return false;
        }
        else if (outOfMemory && throwable instanceof OutOfMemoryError) {
            // A second OutOfMemoryError in a row uses up the retry budget.
            retryCount = RETRY_COUNT_MAX;

            return false;
        }
        else if (throwable instanceof SocketException) {}
        else if (throwable instanceof ImageLoadingException) {}
        else if (throwable instanceof ProtocolException) {}
        else if (throwable instanceof UnknownHostException) {}
        else if (throwable instanceof UnknownServiceException) {}
        else if (throwable instanceof UnsupportedEncodingException) {}
        else if (throwable instanceof ConnectException) {}
        else if (throwable instanceof NoRouteToHostException) {}
        else if (throwable instanceof PortUnreachableException) {}
        else if (throwable instanceof SSLException) {}
        else if (throwable instanceof FileNotFoundException) {}
        else if (throwable instanceof NullPointerException) {}
        else if (throwable instanceof IllegalArgumentException) {}
        else if (throwable instanceof IllegalStateException) {}
        else {
            // Only failures outside the list above are retried; every listed type exhausts the
            // budget and fails at once.
            outOfMemory = throwable instanceof OutOfMemoryError;

            if (throwable instanceof SocketTimeoutException) {
                socketTimeoutCount++;
            }

            ++retryCount;

            return true;
        }

        retryCount = RETRY_COUNT_MAX;

        return false;
    }

    /**
     * Called when request fails completely. The request will not be retried.
     *
     * @param throwable throwable that caused the failure
     */
    void onFailure(Throwable throwable) {
        boolean canceled;

        synchronized (this) {
            canceled = this.canceled;
        }

        if (canceled) {
            deliverEmpty();
        }
        else {
            deliverError(throwable);
        }
    }

    int getRequestWidth(){
        return requestWidth;
    }

    int getRequestHeight(){
        return requestHeight;
    }

    int getRetryTimeout() {
        // With at most two retries, the index stays within 0..2.
        return retryDelays[socketTimeoutCount];
    }

    /**
     * Compares this request with the specified one. This method is used to prioritize requests.
     *
     * @param another   the another request
     * @return  -1, 0 or 1 as this object is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(ImageRequest2 another) {
        // Lower priority values are taken first; ties are taken in submission order.
        if (priority < another.priority) {
            return -1;
        }
        else if (priority > another.priority) {
            return 1;
        }
        else if (sequence < another.sequence) {
            return -1;
        }
        else if (sequence > another.sequence) {
            return 1;
        }
        else {
            return 0;
        }
    }

    private static URL resolveUrl(URL url) {

        URL result = url;

        Device cloud = DeviceManager.getInstance().findDeviceByUrl(url);

        if (cloud != null) {
            // Device URLs are rewritten to the device's own image URL at size 0x0; if that yields
            // null, the original URL is kept.
            URL sUrl = cloud.createImageRequest(url, 0, 0, true).getUrl();

            if (sUrl != null) {
                result = sUrl;
            }
        }

        return result;
    }
}
