/*
 * Deletes media items of one source in a fixed sequence run by DeleteItemsThread. The steps are:
 * soft-delete rows, drop pending uploads and downloads, stop playback, remove label memberships,
 * handle local-only items, run ItemsDeleteTask, trigger a refresh and publish a success
 * notification. deleteItemsSync and deleteItems run the sequence on the caller's thread;
 * deleteItemsAsync runs it on a new thread. Every step gets the same Vector, and skipCloudDeletion
 * removes IDs from it, so the later steps see the shorter list. A Vector passed to deleteItemsSync
 * or deleteItemsAsync is changed as well.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;

import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.transfer.pending.PendingDownload;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class DeleteItemsHandler {

    /**
     * Both tables come from the SourceContext and are passed together to ItemsDeleteTask and
     * removeFromDigitalLife.
     */
    private final Table itemsTable;
    private final Table metadataTable;
    private final SourceContext item;
    private final Controller controller;
    private final PendingUploadRepository uploader;
    private final PendingDownloadRepository transferListener;

    /**
     * Uses the controller's upload and download managers. The other constructor lets callers pass
     * their own, and a null repository there skips the matching step.
     */
    public DeleteItemsHandler(SourceContext item, Controller controller) {
        this(item, controller, controller.getUploadManager(), controller.getDownloadManager());
    }

    public DeleteItemsHandler(SourceContext item, Controller controller,
                       PendingUploadRepository uploader,
                       PendingDownloadRepository transferListener) {
        this.item = item;
        this.itemsTable = item.getTable();
        this.metadataTable = item.getDataTable();
        this.controller = controller;
        this.uploader = uploader;
        this.transferListener = transferListener;
    }

    /**
     * Sets deleted and dirty to 1 on each row and applies all updates in one transaction.
     * setTransactionSuccessful is reached only if every row was found and updated, and
     * endTransaction always runs.
     */
    private void markDeleted(Vector<Long> itemsId) {
        try {
            // Any failure, including a missing record, is logged and the whole soft delete is
            // skipped.
            itemsTable.beginTransaction();

            Vector<Table.TupleOperation> ops = new Vector<>();
            for (Long id : itemsId) {
                StorageRecord record = itemsTable.getRecordById(id);
                record.setValue(itemsTable.getColumnIndex("deleted"), 1L);
                record.setValue(itemsTable.getColumnIndex("dirty"), 1L);
                ops.add(itemsTable.new TupleOperation(1, record));
            }
            itemsTable.applyOperations(ops);
            itemsTable.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("DeleteItemsHandler", () -> "Soft deletion failed", e);
        } finally {
            try {
                itemsTable.endTransaction();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The first pass collects label IDs before the second pass deletes the membership rows that
     * link items to labels. The second pass deletes the rows matching each item's GUID inside one
     * transaction. A failed delete for one GUID is logged, and the transaction is still marked
     * successful. Counts are updated after the transaction ends, once per distinct label.
     */
    private void deleteMemberships(Vector<Long> itemsId) {
        LabelsMembership membership = controller.getLabels().getStore();

        Set<Long> labels = new HashSet<>();
        for (Long id : itemsId) {
            StorageRecord record = MediaMetadataUtils.findItem(id, itemsTable);
            if (record == null) continue;

            String guid = MediaMetadataUtils.getGuid(record);
            if (StringUtils.isNotBlank(guid)) labels.addAll(membership.findLabelIdsByItemGuid(guid));
        }

        Table table = membership.getTable();
        try {
            table.beginTransaction();
            for (Long id : itemsId) {
                StorageRecord record = MediaMetadataUtils.findItem(id, itemsTable);
                if (record == null) continue;

                String guid = MediaMetadataUtils.getGuid(record);
                if (StringUtils.isNotBlank(guid)) {
                    try {
                        RecordFilter filter = table.createFilter();
                        filter.addCondition(table.getColumnIndex("item_guid"), true, 0, guid);
                        table.deleteMatching(filter);
                    } catch (IOException ioe) {
                        AppLogger.info("DeleteItemsHandler", () -> "Unable to delete in the membership table: " + ioe.getMessage());
                    }
                }
            }
            table.setTransactionSuccessful();
        } catch (IOException e) {
            AppLogger.error("DeleteItemsHandler", () -> "Membership deletion failed", e);
        } finally {
            try {
                table.endTransaction();
            } catch (IOException ignored) {
            }
        }

        for (Long id : labels)
            Controller.getInstance().getLabels().updateLabelCount(id);
    }

    /**
     * Builds PendingDownload objects holding only the item ID and this source's ID, and removes
     * each one; with no repository nothing is removed.
     */
    private void notifyTransferDeletions(Vector<Long> itemsId) {
        List<PendingDownload> items = new ArrayList<>();
        for (Long id : itemsId) {
            PendingDownload item = new PendingDownload();
            item.setItemId(id);
            item.setRefreshableId(this.item.getId());
            items.add(item);
        }
        if (transferListener != null)
            items.forEach(transferListener::remove);
    }

    /**
     * Tells the refresh scheduler that items changed, passing true and an empty list.
     */
    private void refreshSync() {
        PlatformLocator.getRefreshScheduler().onItemsToggled(true, new ArrayList());
    }

    /**
     * Runs the task on the current thread and returns whether it completed.
     */
    private boolean runDeleteTask(Vector<Long> itemsId) {
        ItemsDeleteTask task = new ItemsDeleteTask(itemsId, itemsTable, metadataTable, controller);
        task.execute();
        return task.isCompleted();
    }

    private void stopPlayback(Vector<Long> itemsId) {
        for (Long id : itemsId) {
            ItemPlayer player = item.getPlayer();
            if (player != null) {
                if (player.getStatus() == 2) {
                    // The player stops only if it is in status 2, is on this item, and is at
                    // position 0.
                    if (id.equals(player.getCurrentItem().getItemId())) {
                        if (player.getPlayback().getPosition().getIndex() == 0) {
                            player.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * Items for which isUploadableLocal is false are removed from local data through
     * removeFromDigitalLife and dropped from the vector, so ItemsDeleteTask gets only the rest.
     * IDs are gathered in a separate list first because the vector is being iterated. IDs whose
     * record is missing stay in the vector.
     */
    private void skipCloudDeletion(Vector<Long> itemsId) {
        List<Long> toRemove = new ArrayList<>();
        for (Long itemId : itemsId) {
            StorageRecord videoRecord = MediaMetadataUtils.findItem(itemId, itemsTable);
            if (videoRecord == null)
                continue;

            if (!MediaMetadataUtils.isUploadableLocal(videoRecord)) {
                if (AppLogger.isLoggable(1))
                    AppLogger.info("DeleteItemsHandler", () -> "Item is not on the cloud, skipping cloud deletion");
                toRemove.add(itemId);
                MediaMetadataUtils.removeFromDigitalLife(videoRecord, itemsTable, metadataTable);
            }
        }
        itemsId.removeAll(toRemove);
    }

    /**
     * Calls run directly, so the whole sequence blocks the caller.
     */
    public void deleteItemsSync(Vector<Long> itemsId) {
        new DeleteItemsThread(itemsId).run();
    }

    /**
     * Builds the same ID-only objects as for downloads, but removes them in one removeAll call.
     */
    private void notifyUploadDeletions(Vector<Long> itemsId) {
        List<PendingUpload> items = new ArrayList<>();
        for (Long id : itemsId) {
            PendingUpload item = new PendingUpload();
            item.setItemId(id);
            item.setRefreshableId(this.item.getId());
            items.add(item);
        }
        if (uploader != null) {
            uploader.removeAll(items);
        }
    }

    public void deleteItemsAsync(Vector<Long> itemsId) {
        new DeleteItemsThread(itemsId).start();
    }

    /**
     * Copies the list into a new Vector, so skipCloudDeletion never changes the caller's list.
     */
    public void deleteItems(List<Long> list) {
        deleteItemsSync(new Vector<>(list));
    }

    private class DeleteItemsThread extends Thread {

        private final Vector<Long> items;

        public DeleteItemsThread(Vector<Long> items) {
            this.items = items;
        }

        @Override
        public void run() {
            // Playback and memberships are handled while every ID is still in the vector, before
            // skipCloudDeletion removes local-only items; the refresh and the notification come
            // last.
            markDeleted(items);
            notifyUploadDeletions(items);
            notifyTransferDeletions(items);
            stopPlayback(items);
            deleteMemberships(items);
            skipCloudDeletion(items);
            runDeleteTask(items);
            refreshSync();
            SuccessNotification.publish();
        }
    }
}
