/*
 * Keeps a local metadata table of family media items in step with remote sync changes. Single
 * changes go through addItem, storeUpdatedItem and removeItem. Batches go through applyChanges,
 * which queues one table operation per change inside a transaction and, after the batch applies,
 * sets keys on new items and posts added events. Row fields come from the item payload and then
 * from a media-type mapper. refreshMetadata and getItemController fetch one item by guid through a
 * SapiClient-backed retriever and write it back, while cached thumbnail and preview files are
 * named from the row id under cacheDir and deleted along with their row.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlaybackUrl;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.media.TranscodingRelation;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sapisync.photo.PhotoSyncItem;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.ThumbnailUtils;
import com.gallavio.util.bus.EventBus;
import app.media.MediaTypePluginRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Serves as the SyncSource, the MediaSource for cache path lookups and the ItemMetadataRefresher,
 * and all three roles share itemStore and its table.
 */
public class FamilySyncSource2 extends SyncSource implements MediaSource, ItemMetadataRefresher {
    private static final String TAG_LOG = "FamilySyncSource";

    private final FamilyItemsMetadata itemStore;
    /**
     * The table behind itemStore, read once in the constructor: transactions and batch operations
     * go through it, while single-row reads and writes go through itemStore.
     */
    private final Table metadataTable;
    private final Configuration configuration;
    /**
     * Platform helper taken from the controller, handed to each media-type mapper in
     * applyRemoteMetadata.
     */
    private final MediaStore2 preferences;
    /**
     * Directory for cached thumbnail and preview files; joinPath adds a slash only if this lacks a
     * trailing one.
     */
    private String cacheDir;
    /**
     * Used only when building a PreviewDownloader.
     */
    private String remoteBase;

    public FamilySyncSource2(SourceConfig itemList, FamilyItemsMetadata itemsMetadata, String cacheDir, String remoteBase, Controller controller) {
        super(itemList);
        this.itemStore = itemsMetadata;
        this.metadataTable = itemsMetadata.getTable();
        this.configuration = controller.getConfiguration();
        this.cacheDir = cacheDir;
        this.remoteBase = remoteBase;
        this.preferences = controller.getPlatformHelper();
    }

    @Override
    public int addItem(SyncItem syncItem) throws SyncException {
        StorageRecord entry = itemStore.newRow();
        updateItemFields(entry, null, (ExtendedSyncItem)syncItem);
        itemStore.insertItem(entry);
        notifyItemAdded(entry);
        return 0;
    }

    /**
     * Refills the row whose id is the item key and writes it back, passing b through to
     * itemStore.updateItem. A second read of the same id is passed as entry2 alongside the row
     * being changed. A non-numeric key is logged and rethrown as NonBlockingSyncException.
     */
    private StorageRecord saveSyncItem(SyncItem syncItem, boolean b) throws SyncException {
        try {
            Long id = Long.parseLong(syncItem.getKey());
            StorageRecord entry1 = itemStore.getById(id);
            StorageRecord entry = itemStore.getById(id);
            updateItemFields(entry1, entry, (ExtendedSyncItem)syncItem);
            itemStore.updateItem(entry1, b);
            return entry1;
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    private StorageRecord saveItemMetadata(SyncItem syncItem) throws SyncException {
        return saveSyncItem(syncItem, true);
    }

    /**
     * Unlike saveSyncItem, this writes only the three remote URL columns and saves through
     * saveItem, then builds the PlaybackUrl from the same item.
     */
    private PlaybackUrl updateItem(SyncItem syncItem) throws SyncException {
        try {
            Long id = Long.parseLong(syncItem.getKey());
            StorageRecord entry = itemStore.getById(id);
            setRemoteUrls(entry, (ExtendedSyncItem)syncItem);
            itemStore.saveItem(entry);
            return PlaybackUrl.fromItem((ExtendedSyncItem)syncItem);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    private void notifyItemAdded(StorageRecord entry) {
        // The event carries the row id and the isInitialSync flag as it stands when the event is
        // posted.
        FamilyItemAdded event = new FamilyItemAdded(((Long)entry.getId()).longValue(), this.isInitialSync());
        EventBus.getInstance().post(event);
    }

    // A zero download anchor means nothing has been downloaded yet
    private boolean isInitialSync() {
        // An anchor that is not the sapisync type never counts as initial.
        SyncAnchor anchor = getSyncAnchor();
        return anchor instanceof com.gallavio.sapisync.SyncAnchor && ((com.gallavio.sapisync.SyncAnchor) anchor).getLastReceivedTimestamp() == 0L;
    }

    /**
     * Cancel and the sync lifecycle hooks do nothing in this source.
     */
    @Override
    public void cancel() {
    }

    @Override
    protected void onStartSync() throws SyncException {
    }

    @Override
    protected void onEndSync() throws SyncException {
    }

    @Override
    protected void onPreSync() throws SyncException {
    }

    @Override
    protected void onPostSync() throws SyncException {
    }

    @Override
    public int storeUpdatedItem(SyncItem syncItem) throws SyncException {
        // Returns 2 only if the saved row is null; a bad key throws from saveSyncItem instead of
        // returning a status.
        StorageRecord status = this.saveItemMetadata(syncItem);
        return status != null ? 0 : 2;
    }

    /**
     * Removes the cached thumbnail and preview files named in the row, skipping null columns;
     * callers run this before the row is deleted so the paths can still be read.
     */
    protected void deleteItemFiles(StorageRecord entry) {
        int fi = entry.getColumnIndex("thumbnail_path");
        if (!entry.isNull(fi)) {
            this.deleteFile(entry.getPathAt(fi));
        }
        fi = entry.getColumnIndex("preview_path");
        if (!entry.isNull(fi)) {
            this.deleteFile(entry.getPathAt(fi));
        }
    }

    /**
     * A SecurityException is logged and swallowed, so a file that cannot be removed does not stop
     * the caller.
     */
    private void deleteFile(String s) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug(TAG_LOG, "deleteFile: " + s);
        }
        s = this.toLocalPath(s);
        if (s != null) {
            try {
                LocalFile localFile = new LocalFile(s);
                localFile.delete();
            } catch (SecurityException ioe) {
                AppLogger.error(TAG_LOG, "Cannot remove file " + s, ioe);
            }
        }
    }

    private String toLocalPath(String s) {
        if (s != null && s.startsWith("file://")) {
            return s.substring(7);
        }
        return s;
    }

    @Override
    public ArrayList<String> getNames() {
        // Guids of every row, passed with getIds to the retriever built in toSyncItem.
        return MediaMetadataUtils.getAllGuids(itemStore.getTable());
    }

    @Override
    public String getPreviewPath(StorageRecord entry) {
        // Both paths are cache files derived from the row id, preview and small respectively.
        return this.getPreviewFilePath(entry.getId().toString());
    }

    @Override
    public String getThumbnailPath(StorageRecord entry) {
        return this.getSmallFilePath(entry.getId().toString());
    }

    /**
     * Example: id 42 with cacheDir /c gives /c/thumb_preview_42_v12.
     */
    public String getPreviewFilePath(String s) {
        return joinPath(this.getPreviewFileName(s), this.cacheDir);
    }

    public String getPreviewFileName(String s) {
        return buildThumbKey("preview", s);
    }

    @Override
    public int removeItem(String key) throws SyncException {
        try {
            StorageRecord entry = itemStore.getById(Long.valueOf(key));
            // Files are deleted before the row while their paths can still be read; a non-numeric
            // key throws NonBlockingSyncException.
            this.deleteItemFiles(entry);
            itemStore.deleteItem(Long.valueOf(key));
            return 0;
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, "Invalid format for item key: " + key, e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    @Override
    public void applyChanges(Vector changes) throws SyncException {
        Vector<Table.TupleOperation> operations;
        try {
            this.metadataTable.beginTransaction();
            operations = new Vector<>();
            Vector<SyncItem> queued = new Vector<>();
            for(int i = 0; i < changes.size(); i++) {
                SyncItem syncItem = (SyncItem)changes.elementAt(i);
                int queuedBefore = operations.size();
                // A failing change is logged and skipped. Only changes that queued an operation
                // are kept in queued, in the same order as the operations.
                try {
                    if (syncItem.getOperation() == 'N') {
                        this.queueAdd(syncItem, operations);
                    } else if (syncItem.getOperation() == 'U') {
                        this.queueUpdate(syncItem, operations);
                    } else {
                        // The delete is queued before the row lookup, so it counts as queued even
                        // if the lookup or file removal after it throws.
                        this.queueDelete(syncItem.getKey(), operations);
                        StorageRecord entry = itemStore.getById(Long.valueOf(syncItem.getKey()));
                        this.deleteItemFiles(entry);
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, "Non blocking exception while applying change", e);
                }
                // Comparing sizes shows whether this change queued anything: 3 before and 4 after
                // means it did, and a change that threw before queuing leaves 3 and is left out.
                if (operations.size() > queuedBefore) {
                    queued.addElement(syncItem);
                }
            }
            try {
                this.metadataTable.applyOperations(operations);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, "Failed to apply operations", e);
                throw new NonBlockingSyncException(10, "Cannot update metadata table");
            }
            // Queued items are reported only once the batch was applied
            for(int j=0;j<operations.size();j++) {
                Table.TupleOperation operation = operations.elementAt(j);
                // Pairs the operation with the change that queued it.
                SyncItem syncItem = queued.elementAt(j);
                StorageRecord entry = operation.getRecord();
                if (syncItem.getOperation() == 'N') {
                    // The key becomes the stored row's id, read from the operation's record after
                    // the batch ran.
                    syncItem.setKey(entry.getId().toString());
                    this.notifyItemAdded(entry);
                }
                // Status 0 is set only after applyOperations succeeded.
                syncItem.setStatus(0);
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, "Cannot access metadata table", e);
        } finally {
            // The transaction is ended on every path, and any error from ending it is ignored.
            try {
                this.metadataTable.endTransaction();
            } catch (Exception e) {}
        }
    }

    public PreviewDownloader createItemSource(StorageRecord storageRecord) {
        // Gives the downloader the shared table, remote base, cache directory and this source.
        return new PreviewDownloader(storageRecord, this.metadataTable, this.remoteBase, this.cacheDir, this);
    }

    /**
     * Example: id 42 with cacheDir /c/ gives /c/thumb_small_42_v12 with no doubled slash.
     */
    private String getSmallFilePath(String s) {
        return this.joinPath(this.getSmallFileName(s), this.cacheDir);
    }

    public String getSmallFileName(String s) {
        return buildThumbKey("small", s);
    }

    private void queueUpdate(SyncItem syncItem, Vector<Table.TupleOperation> vector) {
        // Refills the existing row as saveSyncItem does, but queues it for the batch instead of
        // writing it now; a bad key throws, which applyChanges catches and logs.
        try {
            Long id = Long.parseLong(syncItem.getKey());
            StorageRecord entry = itemStore.getById(id);
            StorageRecord entry2 = itemStore.getById(id);
            updateItemFields(entry, entry2, (ExtendedSyncItem)syncItem);
            vector.addElement(this.metadataTable.new TupleOperation(1, entry));
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    @Override
    public PlaybackUrl getItemController(StorageRecord entry) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG_LOG, "refreshItemMetadata " + entry.getId());
        }
        int index = metadataTable.getColumnIndex("guid");
        String getGuid = entry.getString(index);
        PlaybackUrl getItemController = null;
        try {
            SapiClient client = this.createSapiClient(this.configuration);
            ItemRetriever sapis = this.toSyncItem(client);
            ItemRetriever.ItemResult n = sapis.getItem(getGuid);
            if (n != null && n.item != null && n.item.json != null) {
                ExtendedSyncItem item = (ExtendedSyncItem) this.createItem(String.valueOf(entry.getId()), this.getConfig().getType(), 'U', null, n.item.json, n.item.photoFilter);
                updateItem(item);
                getItemController = PlaybackUrl.fromItem(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(TAG_LOG, () -> "Failed to refresh metadata for guid: " + getGuid, e);
        }
        TranscodingRelation cache = new TranscodingRelation();
        String status = cache.getTranscodingStatus(getGuid);
        // A status is written only for guids that already have one stored and only when it differs
        // from the new status.
        if (getItemController != null && status != null) {
            String getItemStatus = getItemController.getStatus();
            if (!status.equals(getItemStatus)) {
                cache.saveStatus(getGuid, getItemStatus);
            }
        }
        return getItemController;
    }

    private void setRemoteUrls(StorageRecord entry, ExtendedSyncItem syncItem) {
        // The first URL from ThumbnailUtils goes to the thumbnail column and the second to the
        // preview column.
        MediaItem2 item = syncItem.getPayload();
        String[] urls = ThumbnailUtils.getThumbnailUrls(item.getThumbnails(), item.getSource());
        entry.setString(entry.getColumnIndex("item_remote_url"), item.getUrl());
        entry.setString(entry.getColumnIndex("thumbnail_remote_url"), urls[0]);
        entry.setString(entry.getColumnIndex("preview_remote_url"), urls[1]);
    }

    private void applyRemoteMetadata(StorageRecord entry, StorageRecord entry2, ExtendedSyncItem syncItem) {
        // The mapper is chosen by the payload's media type and receives the row being changed plus
        // entry2, which is null for new rows.
        String type = syncItem.getPayload().getMediaType();
        MediaTypePluginRegistry.createMapperForType(type, null, preferences).onItemChanged(entry, entry2, syncItem);
    }

    @Override
    public Vector<String> getIds() {
        // A fixed list of four source ids handed to the retriever together with the guids.
        Vector<String> list = new Vector<>();
        list.add("omh");
        list.add("facebook");
        list.add("dropbox");
        list.add("instagram");
        return list;
    }

    private void queueAdd(SyncItem syncItem, Vector<Table.TupleOperation> vector) {
        // Fills a new row as addItem does but only queues it; applyChanges later copies the
        // record's id into the item key.
        StorageRecord entry = itemStore.newRow();
        updateItemFields(entry, null, (ExtendedSyncItem)syncItem);
        vector.addElement(this.metadataTable.new TupleOperation(0, entry));
    }

    private void queueDelete(String key, Vector<Table.TupleOperation> vector) {
        try {
            vector.addElement(this.metadataTable.new TupleOperation(2, key));
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, "Invalid format for item key: " + key, e);
        }
    }

    @Override
    public StorageRecord refreshMetadata(StorageRecord entry) {
        return this.refreshMetadata(entry, true);
    }

    @Override
    public StorageRecord refreshMetadata(StorageRecord entry, boolean z) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG_LOG, "refreshItemMetadata " + entry.getId());
        }
        int index = this.metadataTable.getColumnIndex("guid");
        String guid = entry.getString(index);
        try {
            SapiClient client = this.createSapiClient(this.configuration);
            ItemRetriever sapis = this.toSyncItem(client);
            ItemRetriever.ItemResult n = sapis.getItem(guid);
            if (n != null && n.item != null && n.item.json != null) {
                SyncItem item = this.createItem(String.valueOf(entry.getId()), this.getConfig().getType(), 'U', null, n.item.json, n.item.photoFilter);
                entry = this.saveSyncItem(item, z);
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, e);
        }
        return entry;
    }

    @Override
    public PhotoSyncItem createItem(String name, String type, char operation, String title, JSONObject item, String itemUrl) throws JSONException {
        return new ExtendedSyncItem(name, type, operation, title, item, itemUrl);
    }

    /**
     * Each refresh builds a new client from the configuration.
     */
    protected SapiClient createSapiClient(Configuration configuration) {
        return new SapiClient(configuration);
    }

    private void updateItemFields(StorageRecord entry, StorageRecord entry2, ExtendedSyncItem syncItem) {
        // Base columns are set first, then the type mapper applies the rest.
        setMediaFields(entry, syncItem);
        applyRemoteMetadata(entry, entry2, syncItem);
    }

    @Override
    public String findLuidByGuid(String s) {
        StorageRecord entry = itemStore.getByGuid(s);
        if (entry != null) {
            return String.valueOf(entry.getId());
        }
        return null;
    }

    private void setMediaFields(StorageRecord entry, ExtendedSyncItem syncItem) {
        MediaItem2 item = syncItem.getPayload();
        entry.setString(entry.getColumnIndex("media_type"), item.getMediaType());
        entry.setString(entry.getColumnIndex("owner"), item.getUserId());
        entry.setValue(entry.getColumnIndex("posting_date"), item.getPostingDate());
    }

    @Override
    public ItemRetriever toSyncItem(SapiClient client) {
        return new FamilySyncSource(client, this.getIds(), this.getNames());
    }

    public String joinPath(String a, String a1) {
        // The argument a is the file name and a1 the directory: joinPath("x", "/c") and
        // joinPath("x", "/c/") both give /c/x, and a null a1 throws on endsWith.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(a1);
        if(!a1.endsWith("/"))
        {
            stringbuffer.append("/");
        }
        stringbuffer.append(a);
        return stringbuffer.toString();
    }

    protected String buildThumbKey(String s, Object o) {
        // Example: ("small", 42) gives thumb_small_42_v12, with o appended in its string form.
        StringBuffer key = new StringBuffer();
        key.append("thumb_").append(s).append("_").append(o).append("_v").append("12");
        return key.toString();
    }
}
