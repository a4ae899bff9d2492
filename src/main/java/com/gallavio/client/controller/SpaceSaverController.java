/*
 * Clears the local path fields of one source's candidate items to reclaim device space, and
 * reports how many bytes and files that covers. queryItems selects the candidate rows. cleanSource
 * and collectItemUris first fetch the guids the server reports as deleted and skip those items.
 * deleteItems clears a given list inside one transaction, and computeStats only sums sizes. After
 * a cleanup or a delete, the low-space notification is hidden unless the candidate count still
 * reaches the storage-full threshold.
 */
package com.gallavio.client.controller;

import android.net.Uri;
import android.os.Build;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.functional.OptionalValue;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.platform.KeyValueStore;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SyncAnchor;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;
import app.welleza.WelleZaPresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SpaceSaverController {

    private final SourceContext source;
    private final ItemFilter filter;
    private final OptionalValue<String> removedGuids;

    public SpaceSaverController(SourceContext source, ItemFilter filter, OptionalValue<String> removedGuids) {
        this.filter = filter;
        this.removedGuids = removedGuids;
        this.source = source;
    }

    public interface ItemFilter {
        /**
         * Decides for each candidate item whether cleanSource clears its local paths.
         */
        boolean matches(SourceContext source, StorageRecord item);
    }

    private SourceSpaceItem cleanSource(SourceContext source) {
        long removedBytes = 0L;
        int removedFiles = 0;

        List<String> remoteGuids;
        try {
            // A failed server query stops the clean and returns a zero result for the source, with
            // 0 bytes and 0 files.
            remoteGuids = getRemoteGuids(source);
        } catch (Exception e) {
            AppLogger.error("SpaceSaverController",
                    () -> "Failed to get remote changes, we cannot go on with clean operation", e);
            return new SourceSpaceItem(source.getId(), removedBytes, removedFiles);
        }
        // queryItems may return null; the loop is then skipped, and the finally block swallows
        // the close errors.
        RecordCursor cursor = queryItems(source);
        Table table = source.getTable();
        try {
            table.open();

            while (cursor != null && cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();
                String guid = item.getString(item.getFieldIndex("guid"));
                // Items the server reports as deleted since the last received anchor are left
                // untouched.
                if (remoteGuids.contains(guid)) {
                    AppLogger.info("SpaceSaverController", () -> String.format("Skipping item '%s' since it has been removed from server", guid));
                    continue;
                }
                // Bytes come from each row's size column; for example, two matching items of
                // 3,000,000 and 2,000,000 bytes give 5,000,000 bytes and 2 files.
                if (filter.matches(source, item)) {
                    removedBytes += item.getLong(item.getFieldIndex("size"));
                    removedFiles++;
                    clearLocalPaths(table, item);
                }
            }

        } catch (IOException e) {
            // Only IOException is caught here; clearLocalPaths catches its own errors, so one bad
            // item does not stop the loop.
            AppLogger.error("SpaceSaverController", () -> "Unable to open table " + table.getName());
        } finally {
            try {
                table.close();
            } catch (Exception ignored) { }
            try {
                cursor.close();
            } catch (Exception ignored) { }
        }
        return new SourceSpaceItem(source.getId(), removedBytes, removedFiles);
    }

    private long getFreeSpaceMb() {
        KeyValueStore store = PlatformLocator.getFileSystem();
        // Integer division rounds down; for example, 5,767,168 available bytes give 5 MB.
        return store.getAvailableBytes(store.getVersion()) / (1024 * 1024);
    }

    private static SourceContext getDefaultSource() {
        return Controller
                .getInstance()
                .getContentStore()
                .getSourceById(2048);
    }

    private void hideLowSpaceNotification() {
        Controller.getInstance()
                .getNotificationController()
                .hideNotification(14);
    }

    /**
     * Defaults to source 2048 and takes the third argument from the platform helper's path
     * observable.
     */
    public SpaceSaverController(ItemFilter filter) {
        this(getDefaultSource(),
                filter,
                Controller.getInstance().getPlatformHelper().getPathObservable());
    }

    public ValueSupplier<SpaceUsageSummary> deleteItems(List<StorageRecord> items) {
        // Calling deleteItems changes nothing by itself; the work runs each time get is called on
        // the returned supplier.
        return () -> {
            long freedBytes = 0L;
            int totalCount = 0;
            Table table = source.getTable();
            try {
                table.open();
                table.beginTransaction();
                for (StorageRecord item : items) {
                    // Size and count are added before the update, and deleteItemTuple swallows its
                    // own errors, so the totals include items whose update failed.
                    freedBytes += item.getLong(item.getFieldIndex("size"));
                    totalCount++;
                    deleteItemTuple(table, item);
                }
                // An exception before this point skips the commit; endTransaction still runs in
                // the finally block.
                table.commit();
            } catch (Exception e) {
                AppLogger.error("SpaceSaverController", () -> "error in delete callback", e);
            } finally {
                try {
                    table.endTransaction();
                } catch (IOException ignored) { }
            }
            // The low-space notification is hidden only while the storage is not full.
            if (!isStorageFull()) {
                hideLowSpaceNotification();
            }

            // The summary holds a single entry for the bound source.
            List<SourceSpaceItem> items1 = new ArrayList<>();
            items1.add(new SourceSpaceItem(this.source.getId(), freedBytes, totalCount));
            return new SpaceUsageSummary(items1);
        };
    }

    public SpaceUsageSummary runCleanup() {
        List<SourceSpaceItem> spaceItems = new Vector<>();
        spaceItems.add(cleanSource(source));
        // isStorageFull runs the candidate query again, after the cleaning.
        if (!isStorageFull()) {
            hideLowSpaceNotification();
        }

        return new SpaceUsageSummary(spaceItems);
    }

    public WelleZaPresenter.BatchDeleteInfo collectItemUris() {
        List<Uri> itemUris = new ArrayList<>();
        List<StorageRecord> items = new ArrayList<>();
        List<String> remoteGuids;
        try {
            remoteGuids = getRemoteGuids(source);
        } catch (Exception e) {
            AppLogger.error("SpaceSaverController",
                    () -> "Failed to get remote changes, we cannot go on with clean operation", e);
            return new WelleZaPresenter.BatchDeleteInfo(
                    new ArrayList<>(),
                    new ArrayList<>()
                    );
        }

        RecordCursor cursor = queryItems(source);
        Table table = source.getTable();
        try {
            table.open();
            // If queryItems returned null, this call throws and the exception is caught below, so
            // both lists come back empty.
            while (cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();
                String guid = item.getStringOrNull(item.getFieldIndex("guid"));
                if (remoteGuids.contains(guid)) {
                    AppLogger.info("SpaceSaverController", () -> String.format("Skipping item '%s' since it has been removed from server", guid));
                    continue;
                }
                String uri = item.getStringOrNull(item.getFieldIndex("item_uri"));
                // Items without an item_uri are left out of both lists, so the two lists stay
                // index-aligned.
                if (uri != null) {
                    itemUris.add(Uri.parse(uri));
                    items.add(item);
                }
            }

        } catch (Throwable e) {
            // Catching Throwable returns whatever was collected before the failure.
            AppLogger.error("SpaceSaverController", () -> "Error while collecting uris", e);
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) { }
        }

        return new WelleZaPresenter.BatchDeleteInfo(itemUris, items);
    }

    public SpaceUsageSummary computeStats() {
        Vector<SourceSpaceItem> summaryData = new Vector<>();
        // A single entry for the bound source.
        summaryData.add(getSourceStats(source));

        return new SpaceUsageSummary(summaryData);
    }

    protected SourceSpaceItem getSourceStats(SourceContext source) {
        RecordCursor cursor = queryItems(source);
        long itemsSize = 0;
        int itemsCount = 0;
        SourceSpaceItem item;
        try {
            // A null cursor, from a null source or a failed query, reports 0 bytes and 0 items.
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    StorageRecord r = cursor.nextElement();
                    itemsSize += r.getLong(r.getFieldIndex("size"));
                    itemsCount++;
                }
            }
            item = new SourceSpaceItem(source.getId(), itemsSize, itemsCount);
            AppLogger.debug("SpaceSaverController", () -> "Query terminated for source " + source.getName()
                    + " source statistics are:" + item);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    private RecordCursor queryItems(SourceContext source) {
        // Returns null for a null source, or when building or running the query throws.
        if (source == null) {
            return null;
        }
        RecordCursor cursor;
        try {
            final Table table = source.getTable();
            final RecordFilter recordFilter = new RecordFilter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                recordFilter.addCondition(table.getColumnIndex("item_uri"), true, 6, "content://%");
            } else {
                recordFilter.addCondition(table.getColumnIndex("item_path"), true, 6, "file://%");
                removedGuids.ifPresent(s -> {
                    recordFilter.addCondition(table.getColumnIndex("item_path"), true, 7, "file://" + s + "/%");
                });
            }
            // The remaining conditions compare dirty, dirty_content and deleted with 0,
            // upload_content_status with 2, and guid with NOT NULL, using RecordFilter operator
            // codes.
            recordFilter.addCondition(table.getColumnIndex("dirty"), true, 0, 0);
            recordFilter.addCondition(table.getColumnIndex("dirty_content"), true, 0, 0);
            recordFilter.addCondition(table.getColumnIndex("deleted"), true, 0, 0);
            recordFilter.addCondition(table.getColumnIndex("upload_content_status"), true, 0, 2L);
            recordFilter.addCondition(table.getColumnIndex("guid"), true, 8, "NOT NULL");
            // Only the five columns that the callers read are projected.
            recordFilter.setProjection(new String[] {"id", "size", "item_path", "item_uri", "guid"});

            cursor = table.find(recordFilter, true);
        } catch (Exception e) {
            AppLogger.debug("SpaceSaverController", () -> "Query terminated for source " + source.getName() + " terminated with error: " + e.getMessage());
            return null;
        }

        return cursor;
    }

    protected void clearLocalPaths(Table table, StorageRecord item) {
        try {
            // Loads the stored record by key and saves that record, not the cursor row.
            StorageRecord r = table.getRecord(item.getKey());
            clearItemPaths(r);
            MediaMetadataUtils.saveItem(r, table);
        } catch(Exception e) {
            AppLogger.error("SpaceSaverController", () -> "error trying to clear local item paths on tuple");
        }
    }

    private void deleteItemTuple(Table table, StorageRecord item) {
        try {
            StorageRecord r = table.getRecord(item.getKey());
            clearItemPaths(r);
            // Writes with table.update, inside the transaction that deleteItems opened.
            table.update(r, false);
        } catch(Exception e) {
            AppLogger.error("SpaceSaverController", () -> "error trying to clear local item paths on tuple", e);
        }
    }

    protected void clearItemPaths(StorageRecord r) {
        try {
            // Fields are blanked in order; if one setField throws, the later fields keep their
            // values.
            r.setField(r.getFieldIndex("item_path"), "");
            r.setField(r.getFieldIndex("item_uri"), "");
            r.setField(r.getFieldIndex("native_folder_name"), "");
        } catch(Exception e) {
            AppLogger.error("SpaceSaverController", () -> "error trying to clear local item paths on tuple", e);
        }
    }

    private SapiClient.SapiChanges fetchRemoteChanges(SourceContext source) throws SapiException {
        // Asks the server for changes since the sync anchor's last received timestamp; the cast
        // requires the source's anchor to be a SyncAnchor.
        return source.getSapiSyncSource()
                .getChanges(((SyncAnchor) source.getSyncConfig().getSyncAnchor()).getLastReceivedTimestamp()).item;
    }

    private List<String> getRemoteGuids(SourceContext source) throws Exception {
        List<String> remoteGuids = new ArrayList<>();
        SapiClient.SapiChanges sapiItem = fetchRemoteChanges(source);
        // A null deleted array gives an empty list; otherwise every entry is copied in order, so
        // [g1, g2] gives [g1, g2].
        if (sapiItem.deleted != null) {
            for (int i = 0; i < sapiItem.deleted.length(); ++i) {
                remoteGuids.add(sapiItem.deleted.getString(i));
            }
        }

        return remoteGuids;
    }

    public boolean isLowSpace() {
        boolean lowStorage = false;
        // The test is strictly below the threshold; with a 500 MB threshold, 499 MB free is low
        // and 500 MB is not.
        if (getFreeSpaceMb() < Controller.getInstance().getCustomization().getLowSpaceThresholdMb()) {
            lowStorage = true;
        }
        final boolean ls = lowStorage;
        AppLogger.info("SpaceSaverController", () -> "Device low space: " + ls);
        return lowStorage;
    }

    public boolean isStorageFull() {
        // Compares the number of candidate items from a new query, not free bytes, with the
        // threshold; with a threshold of 100, 100 candidates count as full.
        return computeStats().getCount() >= Controller.getInstance()
                .getCustomization()
                .getStorageFullThreshold();
    }

}
