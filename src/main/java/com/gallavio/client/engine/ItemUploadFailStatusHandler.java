/*
 * Handles a failed upload of a local item. It writes the status into the item's
 * upload_content_status column and asks UploadPermanentErrorHandler whether the failure is
 * permanent. If it is not, a new PendingUpload goes into the repository. Items missing from the
 * local table or not held as local files are only logged.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;

import app.db.SourceRegistry;

public class ItemUploadFailStatusHandler extends ItemUploadStatusHandler {

    private final PendingUploadRepository uploader;
    /**
     * Used here only to look up the source by id for the permanent-error check.
     */
    private final SourceRegistry uploadResultChecker;

    public ItemUploadFailStatusHandler(Table localTable, Table remoteTable, SyncSource syncSource,
                                       PendingUploadRepository uploader, SourceRegistry uploadResultChecker) {

        super(localTable, remoteTable, syncSource);
        this.uploader = uploader;
        this.uploadResultChecker = uploadResultChecker;
    }

    @Override
    public void handleStatus(Long itemId, long status) {
        AppLogger.trace("ItemUploadFailStatusHandler", () -> "handleItemUploadStatus: " + status);
        StorageRecord item = MediaMetadataUtils.findItem(itemId, getLocalTable());
        if (item == null) {
            AppLogger.error("ItemUploadFailStatusHandler", () -> "Can't find item with id: " + itemId);
            return;
        }

        // A re-upload needs the file on the device, so a non-local item stops here before its
        // status is written.
        if (!MediaMetadataUtils.isLocalFile(item)) {
            AppLogger.error("ItemUploadFailStatusHandler",
                    () -> String.format("Cannot re-upload the item %s because the item is not local", itemId));
            return;
        }

        // The status is stored before the permanent-error check, so it is kept even when no retry
        // follows.
        updateUploadStatus(item, status);

        // Derived from the item's raw media type; used both to look up the source and to build the
        // pending upload.
        int sourceId = MediaMetadataUtils.getSourceIdByRawMediaType(item);

        boolean isPermanantError = new UploadPermanentErrorHandler(itemId, uploadResultChecker.getSourceById(sourceId)).handle();

        if (!isPermanantError) {
            final String msg = "Going to reschedule item %s for upload since the async upload failed";
            AppLogger.info("ItemUploadFailStatusHandler", () -> String.format(msg, itemId));
            try {
                PendingUpload pendingUpload = PendingUploadFactory.createPendingUpload(item, sourceId);
                uploader.insertUpload(pendingUpload);
            } catch (ItemIsOversizeException e) {
                AppLogger.error("ItemUploadFailStatusHandler", () -> "Item will be skipped due to it's size");
            }
        }
    }

    /**
     * Passes update a new row that carries the item's key and only the status column set. Any
     * exception is logged and swallowed, so handleStatus continues to the retry decision.
     */
    private void updateUploadStatus(StorageRecord item, long uploadStatus) {
        String logTag = "ItemUploadFailStatusHandler";
        try {
            getLocalTable().open();
            StorageRecord record = getLocalTable().createNewRow(item.getKey());
            record.setLong(getLocalTable().getColumnIndex("upload_content_status"), uploadStatus);
            getLocalTable().update(record);

        } catch (Exception e) {
            String errorText = "Cannot update item metadata";
            AppLogger.error(logTag, () -> errorText, e);
        }
    }
}
