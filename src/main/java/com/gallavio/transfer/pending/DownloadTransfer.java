/*
 * Runs one item download as a transfer step and returns a TransferResult. execute checks the
 * item's stored metadata first and skips the work when the item is local and clean. Otherwise it
 * subscribes to the given Maybe so that any value it emits cancels the download, calls the
 * inherited run(), and reads the metadata again to choose between success, interruption, storage
 * full and failure. Byte counts reported during the run go to the shared DownloadMonitor together
 * with the expected size.
 */
package com.gallavio.transfer.pending;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.TransferResult;
import com.gallavio.transfer.Transfer2;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.Progress;

import app.db.SourceContext;

import io.reactivex.disposables.Disposable;
import io.reactivex.Maybe;

public class DownloadTransfer extends ItemDownloadToGalleryTask implements Transfer2 {

    private final SourceContext sourceContext;
    private final Maybe<Boolean> resultSubject;
    private boolean interrupted;
    /**
     * Expected total in bytes, -1 while unknown; it is the denominator of every Progress
     * published.
     */
    private long size;


    public DownloadTransfer(Long itemId,
        String itemName,
        String imagePath,
        String basePath,
        String thumbnailFilePath,
        Table itemTable,
        SourceContext sourceContext,
        Maybe<Boolean> resultSubject) {

        super(itemName, imagePath, itemId, basePath, thumbnailFilePath, itemTable, sourceContext);
        this.interrupted = false;
        this.size = -1L;
        this.sourceContext = sourceContext;
        this.resultSubject = resultSubject;
        this.setSyncSource(sourceContext.getSyncConfig());
        // Runs after the super constructor, so getItemId() already returns the id; a missing
        // record leaves size at -1.
        this.loadSize(itemTable);
    }

    private void notifyStarted() {
        DownloadMonitor.getInstance().publishStart(getItemId(), sourceContext);
        sendStartedMessage();
    }

    // True when the item is not available as a local file or its remote metadata is still dirty.
    private boolean needsSync() {
        // No record at all counts as not needing a sync, so execute returns NOT_REQUIRED before a
        // run and SUCCESS after one.
        StorageRecord itemInfo = MediaMetadataUtils.findItem(itemId, table);
        boolean isDirtyOrPending = false;
        if (itemInfo != null) {
            boolean isLocalOnly = MediaMetadataUtils.isLocalFile(itemInfo);
            Long remoteDirtyValue = itemInfo.getValue(itemInfo.getFieldIndex("item_remote_dirty"), Long.valueOf(0L));
            // A missing field defaults to 0; only exactly 1 counts as dirty, so a stored 2 does
            // not.
            boolean isMetadataDirty = remoteDirtyValue == 1L;
            if (isLocalOnly && !isMetadataDirty) {
                isDirtyOrPending = false;
            } else {
                isDirtyOrPending = true;
            }
        }
        return isDirtyOrPending;
    }

    private void loadSize(Table itemTable) {
        StorageRecord itemInfo = MediaMetadataUtils.findItem(getItemId(), itemTable);
        if (itemInfo != null) {
            size = MediaMetadataUtils.getSize(itemInfo);
        }
    }

    @Override
    public void setExpectedSize(long expectedSize) {
        // -1 means unknown and never overwrites a size already read from the metadata.
        if (expectedSize != -1L) {
            size = expectedSize;
        }
    }

    @Override
    public TransferResult execute() {
        if (!needsSync()) {
            return TransferResult.NOT_REQUIRED;
        } else {
            // Any emitted value, true or false, interrupts the run; errors are only logged.
            Disposable subscription = resultSubject.subscribe(this::onInterrupted, DisposableUtils.LOG_ERROR);
            try {
                notifyStarted();
                super.run();
            } finally {
                // Runs on every exit, including a throwing run(), so the monitor always gets its
                // end event and the subscription never outlives the call.
                disposeSubscription(subscription);
            }

            // An interruption wins even if the file arrived; otherwise, while the item still needs
            // a sync, errorCode 1008 gives STORAGE_FULL and any other code gives FAILED.
            if (interrupted) {
                return TransferResult.INTERRUPTED;
            } else {
                if (!needsSync()) {
                    return TransferResult.SUCCESS;
                } else if (errorCode != 1008) {
                    return TransferResult.FAILED;
                } else {
                    return TransferResult.STORAGE_FULL;
                }
            }
        }
    }

    @Override
    public void onBytesReceived(long progress) {
        Progress itemProgress = new Progress(progress, size);
        DownloadMonitor.getInstance().publishProgress(getItemId(), sourceContext, itemProgress);
    }

    private void disposeSubscription(Disposable subscription) {
        DownloadMonitor.getInstance().publishEnd(getItemId(), sourceContext);
        sendFailedMessage();
        subscription.dispose();
    }

    private void onInterrupted(boolean value) {
        cancel3();
        interrupted = true;
    }
}
