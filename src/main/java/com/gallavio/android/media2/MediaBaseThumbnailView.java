/*
 * Shows one media item's thumbnail inside a frame layout, with a state layer of marks for upload,
 * download, size and remote origin. A load starts with acquireToken, which hands out a per-item
 * token; loadImage then resolves the path and either decodes a sampled, optionally cropped bitmap
 * or asks the subclass for a provider thumbnail. Each image change is posted to the UI thread and
 * dropped if its token is no longer active. Bus listeners and updateMarks read the bound item and
 * sync source to refresh the marks from the upload and download managers and the last transfer
 * event, while subclasses supply the image view, the placeholder and provider thumbnails.
 */
package com.gallavio.android.media2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.gallavio.android.activities.browse.AsyncThumbnailAdapter;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.widget.statelayer.StateLayerGroup;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.CollectionItemFactory;
import com.gallavio.client.collection.StorageItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.view.ClickAction;
import com.gallavio.client.ui.view.LongClickAction;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.label.model.Point;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.android.AndroidMediaUtils;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferEventBus;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;

/**
 * Base class for the media thumbnail views.
 *
 * It determines the actual path of the image given the path or uri string
 * set on the view. It is also responsible of computing the
 * inSampleSize of the file given the size of the view.
 */
public abstract class MediaBaseThumbnailView extends FrameLayout implements ThumbnailBitmapView {

    /**
     * Mark states for the bound item; reset and updateMarks clear all of them, while the listeners
     * and refresh methods switch single flags.
     */
    protected final StateLayerGroup stateLayer;
    /**
     * Built by the subclass during construction; the three image setters synchronize on it so that
     * clearing the old bitmap and setting the new one do not interleave.
     */
    protected final ImageView imageView;
    protected Activity activity;
    /**
     * Created lazily by getDownloadMessageListener and dropped by clearListeners, after which the
     * getter builds a new instance.
     */
    protected DownloadListener downloadListener;
    /**
     * Read at the moment a click happens, not when the handler is installed, so replacing it takes
     * effect without installing the handler again.
     */
    protected ClickAction clickListener;
    protected LongClickAction longClickListener;
    /**
     * Flag set to true after the view is set as selected.
     */
    private boolean itemSelected;
    /**
     * Refreshes the download state whenever a download message is received.
     */
    private class DownloadListener implements BusSubscriber {
        @Override
        public void onBusMessage(BusMessage message) {
            // Any received message, whatever item it concerns, triggers a full recompute from the
            // download manager; the message content is not read.
            updateDownloadState();
        }

        @Override
        public boolean isMainThreadRequired() {
            // The main thread is required because updateDownloadState writes to the state layer
            // directly.
            return true;
        }
    }
    /**
     * Created lazily by getUploadMessageListener and dropped by clearListeners.
     */
    protected UploadListener uploadListener;

    /**
     * Updates the uploading mark when an upload message concerns the bound item.
     */
    private class UploadListener implements BusSubscriber {
        @Override
        public void onBusMessage(BusMessage message) {
            // The cast holds because registerListeners subscribes this listener only to
            // UploadTaskMessage.
            ItemTaskMessage msg = (UploadTaskMessage)message;
            // A match needs both the same item id and the identical SyncSource instance of the
            // bound sync item.
            if (isSameItemWithState(msg.getItemId(), msg.getSyncItem())) {
                // Update the “UploadMark” icon
                if (msg.isUploadTask()) {
                    stateLayer.setUploading(true);
                } else if (msg.isCancelled() || msg.isDeleteTask() || msg.isFailed()) {
                    stateLayer.setUploading(false);
                }
            }
        }

        @Override
        public boolean isMainThreadRequired() {
            return true;
        }
    }
    /**
     * Sync source of the bound item, set only by bindItemWithMeta; while it is null the upload and
     * download checks all report false.
     */
    protected SourceContext syncItem;
    protected CollectionItem collectionItem;
    protected long providerId = -1;
    /**
     * Path produced by resolveSource; blank means loadThumbnail has nothing to load.
     */
    protected String filePath;

    private boolean marksEnabled = true;
    /**
     * True when the shown image came from a bitmap or decoded file rather than a resource;
     * clearImage recycles the old bitmap only when this is set.
     */
    private boolean fromFile;
    private boolean uploadEnabled = true;
    /**
     * Guards replacement of thumbnailRequest in acquireToken.
     */
    private final Object lock = new Object();

    /**
     * Token of the current load; replaced and cancelled when a different item id asks for one.
     */
    private ThumbnailView.ThumbnailToken thumbnailRequest;
    /**
     * Crop corners in percent of the image size; the defaults 0,0 and 100,100 cover the whole
     * image and make hasCropRegion false.
     */
    private Point cropTopLeft = new Point(0.0, 0.0);
    private Point cropBottomRight = new Point(100.0, 100.0);

    public MediaBaseThumbnailView(Activity activity) {
        super(activity);
        this.activity = activity;
        stateLayer = new StateLayerGroup();
        // The abstract factory runs inside the constructor, so the image view exists before any
        // load method can be called.
        imageView = createImageView(activity);
    }

    private void loadFromPath(String thumbnailPath, ThumbnailView.ThumbnailToken token) {
        // A blank path shows the placeholder instead of trying to resolve anything.
        if (StringUtils.isNotBlank(thumbnailPath)) {
            // resolveSource can return an empty string, in which case loadThumbnail loads nothing
            // and the current image stays.
            filePath = resolveSource(thumbnailPath);
            loadThumbnail(token);
        } else {
            loadPlaceholder(token);
        }
    }

    private Bitmap decodeBitmap() {
        BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
        optionsJustBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, optionsJustBounds);
        BitmapFactory.Options optionsWithBitmap = new BitmapFactory.Options();
        // Only the bounds are read first, so the sample size is known before any pixels are
        // decoded.
        optionsWithBitmap.inSampleSize = computeSampleSize(optionsJustBounds.outWidth, optionsJustBounds.outHeight - 1);

        if (!hasCropRegion()) {
            // Without a crop region decoding goes through AndroidMediaUtils, and the sample size
            // computed above is not used on this path.
            return AndroidMediaUtils.decodeCroppedBitmap(filePath, 2.0F);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Percent corners become pixel edges, for example a crop from 10 to 60 percent of a 4000
        // pixel wide image gives left 400 and right 2400.
        double left = cropTopLeft.getX() / 100.0 * options.outWidth;
        double top = cropTopLeft.getY() / 100.0 * options.outHeight;
        double right = cropBottomRight.getX() / 100.0 * options.outWidth;
        double bottom = cropBottomRight.getY() / 100.0 * options.outHeight;

        Bitmap bitmap = null;

        try {
            // The region decoder reads only the crop rectangle; any failure falls back to decoding
            // the whole file with the same sample size.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
            Rect cropRect = new Rect((int)left, (int)top, (int)right, (int)bottom);
            bitmap = decoder.decodeRegion(cropRect, optionsWithBitmap);
        } catch (Exception e) {
            AppLogger.error("MediaBaseThumbnailView", () -> "Something went wrong in bitmap decoding. Using the original bitmap.");
            bitmap = BitmapFactory.decodeFile(filePath, optionsWithBitmap);
        }

        return bitmap;
    }

    private void setBitmapDrawable(ThumbnailView.ThumbnailToken token) {
        try {
            setDrawableImage(new BitmapDrawable(getContext().getResources(), decodeBitmap()), filePath.startsWith("file://") || filePath.startsWith("/"), token);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError a smaller thumbnail of 176 dp square is requested instead; if
            // that also gives null the current image is left unchanged.
            AppLogger.error("MediaBaseThumbnailView", "OutOfMemoryError, trying to avoid it", e);

            AndroidMediaUtils logger = (AndroidMediaUtils) PlatformLocator.getMediaUtils();
            boolean shouldSetFromFileFlag = (filePath.startsWith("file://") || filePath.startsWith("/"));
            Bitmap bitmap = logger.getThumbnailBitmap(logger.dpToPx(176), logger.dpToPx(176), filePath);

            if (bitmap != null) {
                setBitmapWithFlag(bitmap, shouldSetFromFileFlag, token);
            }
        }
    }

    protected abstract int getPlaceHolderResourceId();

    protected abstract Bitmap loadProviderThumbnail(long providerId);

    /**
     * Exact comparison with the defaults, so any corner moved off 0 or 100 counts as a crop.
     */
    private boolean hasCropRegion() {
        return cropTopLeft.getX() != 0 || cropTopLeft.getY() != 0 || cropBottomRight.getX() != 100 || cropBottomRight.getY() != 100;
    }

    /**
     * Returns true if the item is set as selected.
     */
    @Override
    public boolean isItemSelected() {
        return itemSelected;
    }

    protected void clearImage() {
        Drawable drawable = imageView.getDrawable();
        // Only images flagged fromFile have their bitmap recycled, and the image view is emptied
        // only in this branch; resource placeholders are left to the framework.
        if (fromFile && drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            if (AndroidMediaUtils.isBitmapValid(bd)) {
                Bitmap bitmap = bd.getBitmap();
                bitmap.recycle();
            }
            imageView.setImageDrawable(null);
        }
    }

    protected boolean isDropbox() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isDropboxItem(item);
    }

    protected boolean isFacebook() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isFacebookItem(item);
    }

    protected Activity getActivity() {
        return activity;
    }

    protected BusSubscriber getDownloadMessageListener() {
        if (downloadListener == null) {
            downloadListener = new DownloadListener();
        }
        return downloadListener;
    }

    @Override
    @Deprecated
    public StorageRecord getItem() {
        return collectionItem instanceof StorageItem ? ((StorageItem)collectionItem).getStorage() : null;
    }

    @Override
    @Deprecated
    public Long getItemId() {
        // The storage key is cast to Long, so a bound storage item must use a Long key.
        return collectionItem instanceof StorageItem ? (Long) ((StorageItem)collectionItem).getStorage().getKey() : null;
    }

    @Override
    public int getThumbHeight() {
        return imageView.getHeight();
    }

    @Override
    public int getThumbWidth() {
        return imageView.getWidth();
    }

    protected BusSubscriber getUploadMessageListener() {
        if (uploadListener == null) {
            uploadListener = new UploadListener();
        }
        return uploadListener;
    }

    protected boolean isInstagram() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isInstagramItem(item);
    }

    /**
     * Reset the view to its initial state, clearing the image, the selection
     * and the state indicators.
     */
    public void reset() {
        // Clearing the drawable, selection and marks and setting providerId back to -1 makes the
        // next load start from a blank state without a leftover provider branch.
        if(imageView != null) {
            imageView.setImageDrawable(null);
        }
        setItemSelected(false);
        stateLayer.clearStates();
        providerId = -1;
        collectionItem = null;
    }

    /**
     * Drops the upload and download listeners.
     */
    protected void clearListeners() {
        uploadListener = null;
        downloadListener = null;
    }

    protected boolean isUploading() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }
        if (syncItem == null) {
            return false;
        }

        PendingUploadRepository uploadManager = Controller.getInstance().getUploadManager();
        // Both conditions are needed: the item must have a pending upload entry for this sync
        // source, and the manager must report waiting items.
        boolean isItemOnUploadQueue = uploadManager.getUploadForItem(((Long)item.getKey()).longValue(), syncItem.getId()) != null;
        boolean isUploadManagerReady = uploadManager.hasWaitingItems();

        return isItemOnUploadQueue && isUploadManagerReady;
    }

    /**
     * Refresh the download queue state for the received item.
     * The download state is updated only if the marks are enabled.
     */
    protected void updateDownloadState() {
        // With marks disabled both download marks are cleared whatever the queue holds.
        if (!marksEnabled) {
            stateLayer.setToDownload(false);
            stateLayer.setDownloading(false);
        } else {
            boolean isItemOnDownloadQueue = false;
            StorageRecord item = getItem();
            // Without an item or sync source the to-download mark is left untouched and the
            // downloading mark ends up false.
            if (item != null && syncItem != null) {
                isItemOnDownloadQueue = Controller.getInstance().getDownloadManager().hasEntry(((Long)item.getKey()).longValue(), syncItem.getId());
                stateLayer.setToDownload(isItemOnDownloadQueue);
            }
            boolean isDownloadingItem = false;
            if (isItemOnDownloadQueue) {
                // The item counts as downloading only when it is queued and the monitor's most
                // recent event is active and belongs to this same item.
                TransferEvent event = DownloadMonitor.getInstance().getLastEvent();
                boolean isActive = isActiveTransfer(event);
                if (isActive) {
                    isDownloadingItem = isSameItem(((ItemInfo)event.getItemInfo()).itemId, ((ItemInfo)event.getItemInfo()).refreshablePlugin);
                }
            }
            stateLayer.setDownloading(isDownloadingItem);
        }
    }

    /**
     * Update the mark icons for the bound item.
     */
    protected void updateMarks() {
        // States are cleared on the calling thread; the checks below run on the UI thread in
        // priority order: marks off, uploading, over maximum size, queued for upload, remote
        // origin.
        stateLayer.clearStates();
        runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (!marksEnabled) {
                    stateLayer.setOverQuota(false);
                    stateLayer.setToUpload(false);
                    stateLayer.setVisibility(View.GONE);
                    stateLayer.setIsFacebook(false);
                    stateLayer.setIsDropbox(false);
                    stateLayer.setIsInstagram(false);
                } else if (isUploading()) {
                    // An item being uploaded gets the over-quota mark and loses the to-upload
                    // mark.
                    stateLayer.setOverQuota(true);
                    stateLayer.setToUpload(false);
                } else {
                    if (isOverMaxSize()) {
                        stateLayer.setItemOverMaxSize(true);
                        stateLayer.setToUpload(false);
                    } else {
                        // refreshUploadState sets the to-upload and uploading marks itself; a
                        // queued item shows no origin badges.
                        if (refreshUploadState()) {
                            stateLayer.setIsFacebook(false);
                            stateLayer.setIsDropbox(false);
                            stateLayer.setIsInstagram(false);
                        } else if (isRemote()) {
                            // The three origin checks are independent, so more than one badge can
                            // be set for a remote item.
                            if (isFacebook()) {
                                stateLayer.setIsFacebook(true);
                            }
                            if (isDropbox()) {
                                stateLayer.setIsDropbox(true);
                            }
                            if (isInstagram()) {
                                stateLayer.setIsInstagram(true);
                            }
                        } else {
                            stateLayer.setIsFacebook(false);
                            stateLayer.setIsDropbox(false);
                            stateLayer.setIsInstagram(false);
                        }
                    }
                }
                // Download marks are recomputed after whichever branch ran, except that with marks
                // off they are simply cleared.
                updateDownloadState();
            }
        });
    }

    protected boolean isOverMaxSize() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }
        if (MediaMetadataUtils.isTooLarge(item)) {
            return true;
        }
        return false;
    }

    protected boolean isRemote() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }

        // Remote means the origin check reports false for this item.
        return !MediaMetadataUtils.isOriginOmhOrEmpty(item);
    }

    /**
     * Refresh the upload queue state for the received item.
     */
    protected boolean refreshUploadState() {
        boolean isItemOnUploadQueue = false;
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }
        if (uploadEnabled && syncItem != null) {
            isItemOnUploadQueue = Controller.getInstance().getUploadManager().hasUploadForItem(((Long)item.getKey()).longValue(), syncItem.getId());
        }
        if (!isItemOnUploadQueue) {
            // First we check whether we are sure it is not in queue any more.
            stateLayer.setUploading(false);
        } else {
            // Then if it is still in queue, we check if it is the item being uploaded.
            TransferEvent event = TransferEventBus.Companion.getBus().getLastEvent();
            // Uploading is only switched on here; a queued item that is not the one currently
            // transferring keeps its previous uploading mark.
            boolean isActive = isActiveTransfer(event);
            if (isActive && isSameItem(((ItemInfo)event.getItemInfo()).itemId, ((ItemInfo)event.getItemInfo()).refreshablePlugin)) {
                stateLayer.setUploading(true);
            }
        }
        // The return value lets updateMarks decide whether to hide the origin badges.
        stateLayer.setToUpload(isItemOnUploadQueue);

        return isItemOnUploadQueue;
    }

    /**
     * Change the background color of the image view
     * @param resid a color resource
     * @see android.widget.ImageView#setBackgroundResource(int)
     */
    public void setImageBackgroundColor(int resid) {
        // The resource id is turned into a color value with no theme before being applied as
        // background.
        imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), resid, null));
    }

    @Override
    public void setItemSelected(boolean selected) {
        this.itemSelected = selected;
    }

    /**
     * By default the marks are always enabled.
     * @param marksEnabled whether the state marks are shown
     */
    @Override
    public void setMarksEnabled(boolean marksEnabled) {
        this.marksEnabled = marksEnabled;
    }

    @Override
    public void setOnClickListener(ClickAction listener) {
        clickListener = listener;
        // Installation is deferred to the UI thread, so a call from a worker thread is safe for
        // the view.
        runOnUiThread(() -> {
            setClickable(true);
            // The lambda targets the View.OnClickListener overload; the view is highlighted before
            // the action runs.
            setOnClickListener(v -> {
                setHighlighted(true);
                if (clickListener != null) {
                    clickListener.onClick();
                }
            });
        });
    }

    @Override
    public void setOnLongClickListener(LongClickAction listener) {
        longClickListener = listener;
        runOnUiThread(() -> {
            setLongClickable(true);
            setOnLongClickListener(v -> {
                setHighlighted(true);
                if (longClickListener != null) {
                    longClickListener.onLongClick();
                    // Returning true consumes the long press so no click follows; without a
                    // listener false lets the click through.
                    return true;
                }
                return false;
            });
        });
    }

    protected boolean isSameItem(Long itemId, SourceContext syncItem) {
        // Compares against the sync config of the given source, not the source object itself.
        return isSameItemWithState(itemId, syncItem.getSyncConfig());
    }

    protected boolean isSameItemWithState(Long itemId, SyncSource targetSyncItemState) {
        Long localItemId = getItemId();
        return localItemId != null &&
                syncItem != null &&
                localItemId.equals(itemId) &&
                syncItem.getSyncConfig() == targetSyncItemState;
    }

    private boolean isLargeEnough(int width, int height) {
        // Both dimensions must reach the view size; a view not yet laid out has size 0 and accepts
        // any decoded size.
        return width >= imageView.getWidth() && height >= imageView.getHeight();
    }

    /**
     * Here we try to resolve the source.
     * The source can be either:
     * - a file:// path, whose prefix is removed
     * - a provider:// id, which is stored in providerId
     * - an absolute path, which is kept as it is
     * Any other source gives an empty path.
     */
    private String resolveSource(String source) {
        if(source.startsWith("file://") && source.length() > 7) {
            source = source.substring(7);
        } else if (source.startsWith("provider://") && source.length() > 11) {
            // Long.parseLong throws NumberFormatException for a non-numeric id; the source is
            // returned unchanged, so filePath stays non-blank and the provider branch runs.
            providerId = Long.parseLong(source.substring(11));
        } else if (!source.startsWith("/")) {
            source = "";
        }
        return source;
    }

    public void registerListeners(EventBus eventBus) {
        // Without this call the listeners receive no messages; upload marks then change only
        // through updateMarks.
        eventBus.subscribe(UploadTaskMessage.class, getUploadMessageListener());
        eventBus.subscribe(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
    }

    @Override
    public ThumbnailView.ThumbnailToken acquireToken(Long itemId) {
        synchronized(lock) {
            if (thumbnailRequest != null) {
                // The same item id keeps the existing token and the view as it is; a different id
                // cancels the old token so its pending image updates are dropped, then resets the
                // view.
                if (!thumbnailRequest.getItemId().equals(itemId)) {
                    thumbnailRequest.cancel();
                    thumbnailRequest = new ThumbnailView.ThumbnailToken(itemId);
                    reset();
                }
            } else {
                thumbnailRequest = new ThumbnailView.ThumbnailToken(itemId);
            }
        }

        // Read after the lock is released, so it returns whichever token is current at that
        // moment.
        return thumbnailRequest;
    }

    private void loadPlaceholder(ThumbnailView.ThumbnailToken token) {
        if (imageView == null) {
            return;
        }
        // The placeholder is applied with fromFile false, so a later load will not recycle it.
        setPlaceholderResource(getPlaceHolderResourceId(), token);
    }

    @Override
    public final void bindItemWithMeta(StorageRecord item, SourceContext syncSource) {
        // The sync source is stored before bindItem so that a subclass overriding bindItem already
        // sees it; no token is passed.
        this.syncItem = syncSource;
        bindItem(CollectionItemFactory.createStorageItem(item), null);
    }

    @Override
    public void bindItem(CollectionItem collectionItem, ThumbnailView.ThumbnailToken token) {
        this.collectionItem = collectionItem;
    }

    @Override
    public void setDownloadMark(ThumbnailView.DownloadMarkStatus status) {
        // Scheduled sets only the to-download mark, while downloading sets both marks.
        switch (status) {
            case NONE:
                stateLayer.setToDownload(false);
                stateLayer.setDownloading(false);
                break;
            case SCHEDULED_FOR_DOWNLOAD:
                stateLayer.setToDownload(true);
                stateLayer.setDownloading(false);
                break;
            case DOWNLOADING:
                stateLayer.setToDownload(true);
                stateLayer.setDownloading(true);
                break;
        }
    }

    @Override
    public void loadImage(String path, ThumbnailView.ThumbnailToken token) {
        loadFromPath(path, token);
    }

    @Override
    public boolean matchesKey(String key) {
        BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
        optionsJustBounds.inJustDecodeBounds = true;
        // Only bounds are decoded; a file that cannot be read leaves the sizes at -1, which fails
        // against any laid-out view.
        BitmapFactory.decodeFile(key, optionsJustBounds);
        return isLargeEnough(optionsJustBounds.outWidth, optionsJustBounds.outHeight);
    }

    @Override
    public void setBitmap(Bitmap result, ThumbnailView.ThumbnailToken token) {
        // External bitmaps are always flagged from file, so they are recycled when replaced.
        setBitmapWithFlag(result, true, token);
    }

    @Override
    public boolean acceptBitmap(Bitmap result) {
        return isLargeEnough(result.getWidth(), result.getHeight());
    }

    private int computeSampleSize(int width, int height) {
        // width, height in pixel considering the crop region and the device pixel density
        if (hasCropRegion()) {
            double left = cropTopLeft.getX() / 100.0 * width;
            double top = cropTopLeft.getY() / 100.0 * height;
            double right = cropBottomRight.getX() / 100.0 * width;
            double bottom = cropBottomRight.getY() / 100.0 * height;
            // Density is at least 1, so on low-density screens the crop size is not reduced.
            float factor = Math.max(getResources().getDisplayMetrics().density, 1);
            width = (int)((int)(right - left) * factor);
            height = (int)((int)(bottom - top) * factor);
        }

        if (imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
            return 1;
        }

        // For example a 4000 by 3000 image in a 200 by 150 view gives 20 and 20, so every 20th
        // pixel is sampled; with a 0 to 50 percent crop at density 3 the width becomes 6000 and
        // the ratio 30.
        int imageWidthToDisplay = width / imageView.getWidth();
        int imageHeightToDisplay = height / imageView.getHeight();
        // Integer division rounds down and the result is at least 1, so images smaller than the
        // view are never upsampled.
        return Math.max(1, Math.min(imageWidthToDisplay, imageHeightToDisplay));
    }

    /**
     * Loads the thumbnail from the resolved file path or, for provider
     * sources, from the provider id.
     *
     * @param token the token of the current thumbnail request.
     */
    public void loadThumbnail(ThumbnailView.ThumbnailToken token) {
        // The view has not yet been inflated, return.
        if (imageView == null) {
            return;
        }

        // An empty path loads nothing and shows no placeholder.
        if (StringUtils.isNotBlank(filePath)) {
            // Either a provider id was resolved, or the path is a local file
            if (providerId != -1) {
                // The provider bitmap comes from the subclass and is flagged from file, so it is
                // recycled on replacement.
                Bitmap bitmap = loadProviderThumbnail(providerId);
                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                setDrawableImage(drawable, true, token);
            } else {
                setBitmapDrawable(token);
            }
        }
    }

    @Override
    public void setBitmapWithFlag(Bitmap bmp, boolean fromFile, ThumbnailView.ThumbnailToken token) {
        runOnUiThread(
            () -> {
                // A token cancelled by acquireToken makes this update a no-op; a null token always
                // applies.
                if (token != null && !token.isActive()) {
                    return;
                }

                synchronized(imageView) {
                    // clearImage runs before fromFile changes, so the previous image's flag
                    // decides whether its bitmap is recycled.
                    clearImage();
                    imageView.setImageBitmap(bmp);
                    this.fromFile = fromFile;
                }
            }
        );
    }

    /**
     * Helper method to setup the image view content from a Drawable.
     * The method can be called from any thread.
     * @param drawable an already loaded Drawable instance
     */
    protected void setDrawableImage(final Drawable drawable, final boolean fromFile, ThumbnailView.ThumbnailToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token != null && !token.isActive()) {
                    return;
                }

                synchronized(imageView) {
                    clearImage();
                    // Only drawable loads set center crop; bitmaps set through setBitmapWithFlag
                    // keep the current scale type.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageDrawable(drawable);
                    MediaBaseThumbnailView.this.fromFile = fromFile;
                }
            }
        });
    }

    /**
     * Helper method to setup the image view content from a Resource.
     * The method can be called from any thread.
     * @param resid the Drawable resource id
     */
    protected void setPlaceholderResource(final int resid, ThumbnailView.ThumbnailToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token != null && !token.isActive()) {
                    return;
                }

                synchronized(imageView) {
                    clearImage();
                    imageView.setImageResource(resid);
                    // Resource images are never recycled by clearImage.
                    fromFile = false;
                }
            }
        });
    }

    /**
     * Method used to execute a runnable on the ui thread.
     */
    protected void runOnUiThread(Runnable runnable) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        getActivity().runOnUiThread(runnable);
    }

    // Returns true if the event is an active transfer state
    private boolean isActiveTransfer(TransferEvent event) {
        // A null event or any other type, such as completion or failure, counts as not active.
        return event != null && (
                TransferEvent.Type.START.equals(event.getEventType()) ||
                TransferEvent.Type.PROGRESS.equals(event.getEventType()) ||
                TransferEvent.Type.VALIDATING.equals(event.getEventType()));
    }

    @Override
    public void setCropBounds(Point topLeft, Point bottomRight) {
        // Margins from the box to each image edge in percent; for example topLeft 20,30 and
        // bottomRight 60,50 give left 20, right 40, top 30 and bottom 50.
        double cropLeft = topLeft.getX();
        double cropRight = 100 - bottomRight.getX();
        double cropTop = topLeft.getY();
        double cropBottom = 100 - bottomRight.getY();

        double refCropWidth = bottomRight.getX() - topLeft.getX();
        double refCropHeight = bottomRight.getY() - topLeft.getY();

        // The box grows by at most 60 percent of its own size per side; in the example 24 across
        // and 12 down.
        double maxWidth = refCropWidth * 0.6;
        double maxHeight = refCropHeight * 0.6;

        // Taking the smaller margin keeps the grown box inside 0 to 100; the example gives 20 and
        // 12, so the crop becomes 0,18 to 80,62.
        double widthCrop = Math.min(Math.min(cropLeft, cropRight), maxWidth);
        double heightCrop = Math.min(Math.min(cropTop, cropBottom), maxHeight);

        this.cropTopLeft = new Point(topLeft.getX() - widthCrop, topLeft.getY() - heightCrop);
        this.cropBottomRight = new Point(bottomRight.getX() + widthCrop, bottomRight.getY() + heightCrop);
    }

    protected abstract ImageView createImageView(Activity activity);

    public MediaThumbnailView.ThumbnailRunnable getThumbnailRunnable(AsyncThumbnailAdapter.ThumbnailViewHolder holder) {
        // Subclasses that load thumbnails asynchronously return a runnable; the base class has
        // none.
        return null;
    }

    /**
     * Turns raw touches into a delayed highlight, a long press after the system timeout, or a
     * click on release, using tasks posted to a lazily created handler.
     */
    public class GestureTouchListener implements View.OnTouchListener {

        private Handler handler;
        private boolean pressed = false;
        private boolean longPressed = false;
        private HighlightTask highlightTask = new HighlightTask();
        private LongPressTask longPressTask = new LongPressTask();

        public GestureTouchListener() {

        }

        private void fireLongPress() {
            // Setting longPressed makes the following ACTION_UP skip the click.
            longClickListener.onLongClick();
            longPressed = true;
        }

        /**
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    // Both tasks are rescheduled on each press so a pending one from an earlier
                    // touch cannot fire early.
                    setPressed(true);
                    longPressed = false;
                    if (longClickListener != null) {
                        removeCallbacks(longPressTask);
                        getHandler().postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                    }
                    if (clickListener != null) {
                        removeCallbacks(highlightTask);
                        getHandler().postDelayed(highlightTask, ViewConfiguration.getTapTimeout());
                    }
                    // Consuming the down event is what makes the view receive the matching up
                    // event.
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isPressed()) {
                        setHighlighted(true);
                        // After a long press, or with no click action, release only cancels the
                        // pending long press and clears the highlight.
                        if (longPressed || clickListener == null) {
                            getHandler().removeCallbacks(longPressTask);
                            setPressed(false);
                            setHighlighted(false);
                        } else {
                            // post returns false when the handler's looper is quitting; the click
                            // then runs directly.
                            boolean success = getHandler().post(new CancelPressTask());
                            if (!success) {
                                // Could not process cancel press asynchronously, so do it directly
                                cancelPress();
                            }
                        }
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                        // Pending tasks stay queued but find pressed false and do nothing.
                        setPressed(false);
                        setHighlighted(false);

                    return true;

            }
            // Other actions, such as moves, are not consumed.
            return false;
        }

        private Handler getHandler() {
            if (handler == null) {
                // The no-argument Handler binds to the looper of the thread that first calls this,
                // which is the thread delivering touch events.
                handler = new Handler();
            }
            return handler;
        }

        private boolean isPressed() {
            return pressed;
        }

        private void cancelPress() {
            if (clickListener != null) {
                clickListener.onClick();
            }
            setPressed(false);
            setHighlighted(false);
        }

        private void setPressed(boolean pressed) {
            this.pressed = pressed;
        }


        private class LongPressTask implements Runnable {

            @Override
            public void run() {
                // A release or cancel before the timeout clears pressed, so a late task does
                // nothing.
                if (pressed) {
                    fireLongPress();
                }
            }
        }

        private class HighlightTask implements Runnable {

            @Override
            public void run() {
                if (pressed) {
                    setHighlighted(true);
                }
            }
        }

        private class CancelPressTask implements Runnable {

            @Override
            public void run() {
                cancelPress();
            }
        }
    }

    protected class NoOpTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Consumes every touch so that no click or long press reaches the view.
            return true;
        }
    }

    @Override
    public Object getThumbnailView() {
        // The view itself is the platform object behind the thumbnail interface.
        return this;
    }
}
