/*
 * Renders one cropped photo with its sticker overlays into a new bitmap of the given size and
 * reports it once through RenderListener. render() sets up the output canvas and either finishes
 * at once, when the cell has neither item nor thumbnail, or starts loading the image. A supplied
 * bitmap is handed to onImageLoaded on a new thread. An item instead goes through a URL lookup
 * (ArtworkCallback, ArtworkRunnable) and an ImageManager request whose result is posted back to
 * the handler. onImageLoaded draws the image through the crop matrix, or a placeholder, and
 * finishRendering then draws the overlays on top and delivers the bitmap or the first error.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.OperationCanceledException;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

public final class StickeredPhotoRenderer {
    /**
     * Load state of the single cell; anything other than IDLE counts as complete for progress.
     */
    private enum CellState {
        IDLE,RENDERED,FAILED
    }

    public interface RenderListener {
        void onRenderComplete(StickeredPhotoRenderer renderer, Bitmap bitmap, Throwable throwable);
    }

    public interface ProgressListener {
        void onProgress(StickeredPhotoRenderer renderer, float progress);
    }

    /**
     * Guards reads of cancelled, which may be checked from the loader thread.
     */
    private Object lock = new Object();

    /**
     * First load error, kept for the render listener; later errors do not replace it.
     */
    private Throwable error;

    private Bitmap outputBitmap;

    private Canvas outputCanvas;

    private Paint bitmapPaint;

    /**
     * Created in render() on the calling thread; the no-argument Handler needs that thread to have
     * a Looper, and load results are posted back to it.
     */
    Handler handler;

    private ImageData sourceImage;

    private ImageRequest2 artworkRequest;

    private ImageData placeholderImage;

    private final int placeholderWidth;

    private final int placeholderHeight;

    /**
     * Selects the cache lookup and the second set of image options in loadArtwork; the constructor
     * sets it to false.
     */
    private boolean fetchingArtwork;

    private int width;
    private int height;

    private boolean cancelled;
    private boolean started;
    private boolean finished;

    private Paint backgroundPaint;

    private int backgroundColor;

    private Context context;
    private final OverlayList overlayProvider;

    private final MediaItem item;
    private final CropState settings;

    private ProgressListener progressListener;

    private RenderListener renderListener;

    private CellState cellState;

    /**
     * The bitmap is wrapped as the source image, so renderers built here take the
     * background-thread path in startLoading; item stays null.
     */
    public StickeredPhotoRenderer(Context context, Bitmap image, CropState settings, OverlayList overlayProvider, int width, int height) {
        this.context = context;
        this.sourceImage = new ImageData(image);
        this.item = null;
        this.settings = new CropState(settings);
        this.overlayProvider = overlayProvider;
        this.fetchingArtwork = false;
        this.width = width;
        this.height = height;

        Resources resources = context.getResources();
        backgroundColor = ResourcesCompat.getColor(resources, R.color.grey_999, context.getTheme());

        // The placeholder's size is read once and used to centre it in drawPlaceholder.
        placeholderImage = new ImageData(BitmapFactory.decodeResource(resources, R.drawable.collage_placeholder));
        placeholderWidth = placeholderImage.getWidth();
        placeholderHeight = placeholderImage.getHeight();

    }

    /**
     * Throws IllegalStateException if called again while started is still set, which
     * finishRendering clears; either listener may be null.
     */
    public void render(ProgressListener progressListener, RenderListener renderListener) {
        if (started) {
            throw new IllegalStateException();
        }

        this.started = true;
        this.progressListener = progressListener;
        this.renderListener = renderListener;
        this.finished = false;
        this.cellState = CellState.IDLE;
        boolean rendering = false;

        handler = new Handler();

        if (isCancelled()) {
            finishRendering();
        }

        // The output starts fully transparent at the renderer's width and height.
        outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outputCanvas = new Canvas(outputBitmap);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // SRC_OVER composites the photo over whatever is already in the output.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        RectF rect = new RectF();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        com.altarel.IMP.stickeredphotoeditor.CellState cell = settings.getCell();
        // With nothing to load, the cell counts as rendered at once, progress reports 1, and the
        // render finishes with only the overlays on the transparent bitmap.
        if (!(cell.item != null || cell.thumbnail != null)) {
            cellState = CellState.RENDERED;
            notifyProgress();
        }
        else {
            startLoading();
            rendering = true;
        }

        // When loading has started, finishing happens later, from onImageLoaded.
        if (!rendering) {
            finishRendering();
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * Fills the output with the grey background and centres the placeholder; e.g. a 400 px output
     * and a 100 px placeholder give an offset of 150. Nothing is drawn for a zero size.
     */
    private void drawPlaceholder() {
        if (placeholderImage == null || width == 0 || height == 0) {
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postTranslate((width - placeholderWidth) / 2, (height - placeholderHeight) / 2);

        RectF rect = new RectF(0, 0, width, height);

        outputCanvas.save();
        {
            outputCanvas.clipRect(rect);
            outputCanvas.drawRect(rect, backgroundPaint);
            outputCanvas.drawBitmap(placeholderImage.getBitmap(), matrix, backgroundPaint);
        }
        outputCanvas.restore();
    }

    /**
     * A ready bitmap still goes through onImageLoaded, but on a new thread, so that path does not
     * run on the handler thread.
     */
    private void startLoading() {
        if (sourceImage != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onImageLoaded(sourceImage, null);
                }
            }).start();
        } else {
            loadItemArtwork(item, width, height);
        }
    }

    /**
     * The URL lookup reports through ArtworkCallback; an exception thrown by the call itself falls
     * back to the item's artwork URL at once.
     */
    private void loadItemArtwork(MediaItem item, int width, int height) {
        try {
            item.fetchPhotoUrl(-1, width, height, new ArtworkCallback(this, width, height, item));
        } catch (Exception e) {
            loadArtwork(item, width, height);
        }
    }

    /**
     * Also the fallback target of ArtworkRunnable when the lookup fails. With fetchingArtwork set,
     * a cached image at this size is used directly and no request is made.
     */
    final void loadArtwork(MediaItem item, int width, int height) {
        if (fetchingArtwork) {
            URL remoteUrl = item.getArtworkURL();
            ImageData imageData = ImageManager.getInstance().getCachedImage(remoteUrl, width, height, 3);
            if (imageData != null) {
                onImageLoaded(imageData, null);
                return;
            }
        }

        // Quality and mode depend on fetchingArtwork, while sample size 1, no rotation and caching
        // are fixed.
        ImageOptions options = new ImageOptions();
        options.setQuality(fetchingArtwork ? 5 : 4);
        options.setMode(!fetchingArtwork ? 1 : 0);
        options.setSampleSize(1);
        options.setRotate(false);
        options.setCacheResult(true);

        requestArtwork(item.getArtworkURL(), width, height, options);
    }

    /**
     * The listener may be called on another thread, so the result is posted to the handler before
     * it touches renderer state.
     */
    final void requestArtwork(URL remoteUrl, int width, int height, ImageOptions options) {
        ImageManager imageManager = ImageManager.getInstance();

        imageManager.requestImage(remoteUrl, width, height, 1, options,
                new ImageRequestListener() {
                    @Override
                    public void imageRequestDidComplete(
                            ImageRequest2 request,
                            final ImageData imageData,
                            final Throwable throwable) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                artworkRequest = null;
                                onImageLoaded(imageData, throwable);
                            }
                        });
                    }
        });
    }

    /**
     * The first error is kept and a missing image draws the placeholder; because cellState becomes
     * FAILED or RENDERED here, every call goes on to finishRendering.
     */
    private void onImageLoaded(ImageData imageData, Throwable throwable) {
        if (throwable != null) {
            if(error == null) {
                error = throwable;
            }
        }

        if (imageData != null) {
            drawImage(imageData);
        } else {
            drawPlaceholder();
        }

        cellState = (throwable != null ? CellState.FAILED : CellState.RENDERED);

        notifyProgress();

        if (cellState != CellState.IDLE || isCancelled()) {
            finishRendering();
        }
    }

    /**
     * The crop matrix from OverlayGeometry maps the image into the output rectangle, and drawing
     * is clipped to that rectangle.
     */
    private void drawImage(ImageData imageData) {
        RectF boundingBox = new RectF(0, 0, width, height);
        Matrix matrix = OverlayGeometry.computeMatrix(imageData, settings, width, height);

        int clipWidth = (int) boundingBox.width();
        int clipHeight = (int) boundingBox.height();
        if (clipWidth != 0 && clipHeight != 0) {
            outputCanvas.save();
            {
                outputCanvas.clipRect(boundingBox);
                outputCanvas.translate(boundingBox.left, boundingBox.top);
                outputCanvas.drawBitmap(imageData.getBitmap(), matrix, bitmapPaint);
            }
            outputCanvas.restore();
        }
    }

    private void notifyProgress() {
        if (progressListener != null) {
            try {
                // Progress is 0 while the cell is IDLE and 1 otherwise; exceptions from the
                // listener are printed and swallowed.
                float progress = (cellState != CellState.IDLE ? 1 : 0) / 1.0f;
                progress = Math.min(progress, 1);
                progress = Math.max(progress, 0);
                progressListener.onProgress(this, progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renderers are created fresh from the overlay list, fitted to the output bitmap with the crop
     * scale, and drawn in list order, so later overlays land on top.
     */
    private void drawOverlays() {
        OverlayList overlayDescriptors = overlayProvider;
        float extraScale = settings.getScale();

        for (StickeredPhotoOverlay overlay : overlayDescriptors.getOverlays()) {
            OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
            if (renderer != null) {
                renderer.fitTo(outputBitmap.getWidth(), outputBitmap.getHeight(), extraScale);
                outputCanvas.save();
                {
                    outputCanvas.concat(renderer.getMatrix());
                    renderer.draw(outputCanvas);
                }
                outputCanvas.restore();
            }
        }
    }

    /**
     * Overlays are drawn even when cancelled. The finished flag keeps the listener to at most one
     * call per render; on cancel it receives a null bitmap and OperationCanceledException, and any
     * stored error is dropped.
     */
    final void finishRendering() {
        drawOverlays();

        if (renderListener != null && !finished) {
            try {
                Bitmap bitmap;
                Throwable throwable;

                if (isCancelled()) {
                    bitmap = outputBitmap = null;
                    throwable = error = null;
                    throwable = new OperationCanceledException();
                } else {
                    bitmap = outputBitmap;
                    throwable = error;
                }

                finished = true;
                renderListener.onRenderComplete(this, bitmap, throwable);
            } catch (Exception e) {
                // Exceptions from the listener are logged and ignored, so started is still reset.
                RtLogger.debug("RP-Application", "ignored exception: " + e);
            }
        }

        // Clearing started lets render() be called again.
        started = false;
    }
}
