/*
 * Asks the server for the validation status of one item by its numeric guid, then finds the local
 * item with that guid in the source's table. An unknown server status goes through the upload
 * failure handling. A known one is written to the item's upload_content_status column and
 * dispatched like an upload status. The call returns true only for a status of "V".
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import app.db.SourceRegistry;

import com.gallavio.client.engine.ItemUploadStatusDispatcher;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.media.model.ItemValidationStatus;
import com.gallavio.media.sapi.MediaRepository;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;

import java.util.Collections;
import java.util.List;

/**
 * Content validation of the items of a source through the server's validation status API: the
 * status the server gives is stored on the local item and dispatched like an upload status.
 */
public class SourceItemsHandler implements ContentValidation {

    private static final String TAG_LOG = "SourceItemsHandler";

    private final SourceContext source;
    private final MediaRepository mediaSapi;
    private final PendingUploadRepository uploads;
    private final SourceRegistry sources;

    public SourceItemsHandler(SourceContext source, MediaRepository mediaSapi,
                              PendingUploadRepository uploads, SourceRegistry sources) {
        this.source = source;
        this.mediaSapi = mediaSapi;
        this.uploads = uploads;
        this.sources = sources;
    }

    @Override
    public boolean validateItem(long guid) {
        // Only one guid is asked for, yet the loop keeps the last matching entry. When no entry
        // matches, status stays null, which toUploadStatus maps like "U" (2), not as a failure.
        List<ItemValidationStatus> statuses = mediaSapi.validateItems(Collections.singletonList(guid));
        String status = null;
        for (ItemValidationStatus itemStatus : statuses) {
            // The null check must come first, because comparing a null Long with the long guid
            // unboxes it and throws.
            if (itemStatus.getId() != null && itemStatus.getId() == guid) {
                status = itemStatus.getStatus();
            }
        }

        Table table = source.getTable();
        StorageRecord item = MediaMetadataUtils.findItemByNumericGuid(guid, table);
        // Without a local item there is nowhere to store a status, so nothing is dispatched or
        // handled as a failure.
        if (item == null) {
            AppLogger.info(TAG_LOG, () -> "No local item for guid " + guid);
            return false;
        }
        Long itemId = (Long) item.getId();

        Long uploadStatus = toUploadStatus(status);
        if (uploadStatus == null) {
            // A status the client does not know is a failed validation.
            AppLogger.info(TAG_LOG, () -> "Validation failed for item " + itemId);
            new ItemUploadStatusDispatcher().handleUploadFailure(itemId, table, source.getDataTable(),
                    source.getSyncConfig(), uploads, sources);
            return false;
        }

        // A failed write is only logged. The status is still dispatched below, so listeners may
        // see a status the table does not hold.
        try {
            table.open();
            StorageRecord record = table.get(itemId);
            record.setValue(table.getColumnIndex("upload_content_status"), uploadStatus);
            table.update(record);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot update item validation status", e);
        }
        new ItemUploadStatusDispatcher().dispatchStatus(itemId, uploadStatus, table, source.getDataTable(),
                source.getSyncConfig());
        // For example, "I" maps to 5, which is stored and dispatched, and the call still returns
        // false; only "V" (4) returns true.
        return uploadStatus == 4L;
    }

    /**
     * Maps the server status of an item to its upload status: uploaded, validating, copyrighted
     * or illicit; null for any other status.
     */
    private static Long toUploadStatus(String status) {
        // An empty string and a missing status are handled like "U".
        if (status == null || status.isEmpty() || "U".equals(status)) {
            return 2L;
        }
        if ("V".equals(status)) {
            return 4L;
        }
        if ("C".equals(status)) {
            return 6L;
        }
        if ("I".equals(status)) {
            return 5L;
        }
        return null;
    }
}
