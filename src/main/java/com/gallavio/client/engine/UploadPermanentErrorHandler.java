package com.gallavio.client.engine;

import app.db.SourceContext;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.EventBus;
import com.gallavio.util.AppLogger;

public class UploadPermanentErrorHandler {

    // Number of allowed retries for a permanent error
    private static final long MAX_ALLOWED_PERMANENT_ERRORS = 3;
    private final Long itemId;
    private final SourceContext context;
    private final Table itemsTable;
    private final Table blacklistTable;

    public UploadPermanentErrorHandler(Long itemId, SourceContext context) {
        this.itemId = itemId;
        this.context = context;
        this.itemsTable = context.getTable();
        this.blacklistTable = context.getDataTable();
    }

    // Increment the permanent error count for the given item and removes it
    // from digital life if it has too many upload errors.
    public boolean handle() {
        return handleWithRetry(false);
    }

    /**
     * It increments the permanent error count for the given item and removes it
     * from digital life if it has too many upload errors.
     *
     * If the param retry = true, the increment is forced by setting the count
     * to MAX_VALUE.
     */
    public boolean handleWithRetry(boolean retry) {
        // Returns true only if this call blacklisted the item; a missing item or any exception
        // returns false.
        boolean itemBlackListed = false;
        RecordCursor cursor = null;
        try {
            itemsTable.open();
            RecordFilter f = itemsTable.createIdFilter(itemId);
            cursor = itemsTable.query(f);
            int idxUploadPermErrors = itemsTable.getColumnIndex("upload_permanent_errors");
            if (cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();
                long errorsCount;
                // A null column counts as zero errors, so the first failure stores 1.
                if (item.isNull(idxUploadPermErrors)) {
                    errorsCount = 0;
                } else {
                    errorsCount = item.getLong(idxUploadPermErrors);
                }
                // A new record holding only the id is updated, so presumably only the error column
                // is written, not the whole queried row.
                StorageRecord noSyncItem = itemsTable.createRecord(itemId);
                if (retry) {
                    // MAX_VALUE always passes the limit, so a retry blacklists the item on this
                    // call; the count is stored before removal.
                    errorsCount = Long.MAX_VALUE;
                } else {
                    errorsCount++;
                }
                noSyncItem.setLong(idxUploadPermErrors, errorsCount);
                itemsTable.update(noSyncItem);
                // Removal and notification use the record read before the update, so they see the
                // old count.
                if (errorsCount >= MAX_ALLOWED_PERMANENT_ERRORS) {
                    // The media is blacklisted, we remove it from digital life
                    AppLogger.info(UploadPermanentErrorHandler.class.getSimpleName(),
                            () -> "An item has reached max upload errors " + MediaMetadataUtils.getName(item));
                    MediaMetadataUtils.removeFromDigitalLife(item, itemsTable, blacklistTable);
                    notifyBlackListed(item);
                    itemBlackListed = true;
                }
            }
        } catch(Exception x) {
            AppLogger.error(UploadPermanentErrorHandler.class.getSimpleName(),
                    () -> "Cannot increment upload permanent errors", x);
        } finally {
            // The cursor is closed on every path; itemsTable is opened but never closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemBlackListed;
    }

    /**
     * Notifies that the item has been blacklisted
     */
    private void notifyBlackListed(StorageRecord item) {
        AppLogger.trace(UploadPermanentErrorHandler.class.getSimpleName(),
                () -> "generateBlackListedItemEvent"
        );
        BlackListedItemMessage msg = new BlackListedItemMessage(item, context.getSyncConfig());
        EventBus.getInstance().post(msg);
    }
}
