/*
 * Keeps a local media metadata table in step with a remote item service while acting as a client
 * sync source. beginSync prepares the thumbnail and temp directories and, for sync modes 201 and
 * 205, builds in-memory twin and guid-to-luid maps; findTwinItem and findLuidByGuid use these maps
 * when present and fall back to per-item table queries otherwise. applyChanges turns incoming N, U
 * and other items into batched table operations through per-media-type mappers, and
 * onItemsReceived then mirrors them into origin store tables and follows remote renames of local
 * files. endSync drops the maps, resolves unknown parents, walks every record for pending uploads,
 * downloads and deletions, and finally back-fills the uploaded field from the server in batches of
 * 200.
 */
package com.gallavio.client.source;

import android.net.Uri;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ItemUpdateListener;
import com.gallavio.client.controller.PlaybackUrl;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ServiceImportStatusTracker;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemUploadStatusDispatcher;
import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.source.dropbox.OriginStoreRegistry;
import com.gallavio.client.source.media.MediaMetadata2;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.media.TranscodingRelation;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.Table.TupleOperation;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.KeyValueStore;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.AggressiveItemRetriever;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sapisync.photo.PhotoSyncItem;
import com.gallavio.storage.LocalItemUpdater;
import com.gallavio.sync.ItemKeyReceiver;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ClientSyncSource;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.transfer.pending.PendingDownload;
import com.gallavio.transfer.pending.PendingDownloadFactory;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.LocalFile;
import com.gallavio.util.StringUtils;
import com.gallavio.util.RxUtils;

import app.media.MediaTypePluginRegistry;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Methods here call metadataTable.open() before each use and leave it open afterward; the only
 * place that closes it is the table creation in beginSync, while origin store tables are closed
 * after each batch in updateOriginMetadata.
 */
public class GallavioMediaSyncSource extends ClientSyncSource implements MediaSource, ItemKeyReceiver, ItemMetadataRefresher {
    private static final String TAG_LOG = "GallavioMediaSyncSource";
    /**
     * Stays -1 until getAllItemsKeys has run, so getAllItemsCount reports -1 for a source whose
     * keys were never listed; after a failed listing it holds the number counted before the
     * failure.
     */
    private int itemCount = -1;
    /**
     * Built once in the constructor from filterTypes; an empty array makes matchesFilter accept
     * every path.
     */
    private final String[] fileSuffixes;
    protected final MediaMetadata2 tables;
    private Vector filterTypes;
    /**
     * Passed to every per-media-type mapper and to the ParentResolver used in endSync.
     */
    protected final FolderSourceStore originHelper;
    /**
     * May be null; getIds and updateOriginMetadata check for that and then skip the extra store
     * names or all origin metadata work.
     */
    private final OriginStoreRegistry originResolver;
    private final String thumbDir;
    private final String tempDir;
    private final String accountName;
    private final ItemUpdateListener itemUpdateListener;
    /**
     * Non-null only between beginSync and endSync of a 201 or 205 sync, and only if the map was
     * built without error; while null, findTwinItem runs one table query per remote item instead.
     */
    private Map<String, TwinRecord> twinMap = null;
    /**
     * Filled as a side effect of buildTwinDetectionMap and cleared by endSync; while null,
     * findLuidByGuid queries the table for each guid.
     */
    private Map<String, String> luidByGuid = null;
    private final ItemUploadStatusDispatcher uploadStatusUpdater;
    /**
     * Set from outside through setItemKeys and handed to each retriever that toSyncItem creates.
     */
    private List<String> pendingKeys;
    /**
     * Not final because beginSync clears it for modes other than 201 and 205; nothing in the class
     * assigns it again, so once cleared it stays null for the rest of this instance's life.
     */
    private LocalItemUpdater localItemUpdater;
    protected final Table metadataTable;
    protected final Table excludedTable;

    /**
     * Both repositories come from the controller and may be null; each use checks for null and
     * then skips queuing the transfer.
     */
    private final PendingDownloadRepository pendingDownloadRepository;
    private final PendingUploadRepository pendingUploadRepository;
    private ServiceImportStatusTracker syncSessionInfo;
    protected final Controller controller;
    protected final Configuration configuration;
    protected final Customization customization;

    /**
     * Everything except the two constructor arguments passed to super is either stored as given or
     * taken from the controller, so the controller must already hold its configuration,
     * customization, session tracker and transfer managers.
     */
    public GallavioMediaSyncSource(SourceConfig itemList, ChangesTracker config, String thumbDir,
                           String tempDir, Vector filterTypes, String accountName,
                           MediaMetadata2 metadata, FolderSourceStore originStore,
                           OriginStoreRegistry originRegistry,
                           LocalItemUpdater localItemUpdater,
                           ItemUpdateListener itemUpdateListener,
                           Controller controller) {
        super(itemList, config);

        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.tables = metadata;
        this.filterTypes = filterTypes;
        this.accountName = accountName;
        this.fileSuffixes = splitExtensions(filterTypes);
        this.metadataTable = metadata.getTable3();
        this.excludedTable = metadata.getExcludedTable();
        this.originHelper = originStore;
        this.originResolver = originRegistry;
        this.thumbDir = thumbDir;
        this.tempDir = tempDir;
        this.customization = controller.getCustomization();
        this.uploadStatusUpdater = new ItemUploadStatusDispatcher();
        this.syncSessionInfo = controller.getPlayerHolder();
        this.pendingDownloadRepository = controller.getDownloadManager();
        this.pendingUploadRepository = controller.getUploadManager();
        this.localItemUpdater = localItemUpdater;
        this.itemUpdateListener = itemUpdateListener;
    }

    /**
     * Collects, for each type in order, the strings MediaTypePluginRegistry.getMimeTypesForType
     * returns, keeping only the first copy of each; a null vector gives an empty array.
     * matchesFilter later tests paths against these strings with a case-insensitive endsWith.
     */
    private String[] splitExtensions(Vector<String> types) {
        Vector<String> v = new Vector<String>();

        if (types != null) {
            for (Iterator<String> iterator = types.iterator(); iterator.hasNext();) {
                String m = iterator.next();
                String [] ext = MediaTypePluginRegistry.getMimeTypesForType(m);
                for (String s: ext) {
                    if (!v.contains(s)) {
                        v.add(s);
                    }
                }
            }
        }
        String[] suffixes = new String[v.size()];
        v.toArray(suffixes);
        return suffixes;
    }

    /**
     * Fallback twin search used when no twin map exists. It matches stored records on name and
     * size, then rejects the match when the stored guid is non-blank and differs from the remote
     * id. A stored remote_last_update above 0 must equal the remote date; 0 or null matches on
     * name and size alone. On a match the remote item receives the local id as its key and is
     * returned; otherwise, or on an IOException, the result is null.
     */
    private SyncItem findTwin(SyncItem item) {
        ExtendedSyncItem eItem = (ExtendedSyncItem)item;
        MediaItem2 i = eItem.getPayload();
        String name = i.getName();
        long size = i.getSize();
        long remoteLastUpdate = i.getDate();
        RecordCursor cursor = null;
        try {
            metadataTable.open();
            RecordFilter filter = metadataTable.newFilter();
            filter.addCondition(metadataTable.columnIndex("name"), true, 0, name);
            filter.addCondition(metadataTable.columnIndex("size"), true, 0, size);
            String[] columnsName = new String[] {"id", "name", "size", "remote_last_update", "guid"};
            filter.setColumns(columnsName);
            cursor = metadataTable.query(filter);
            if(cursor != null) {
                // only the first matching record is considered
                if (cursor.hasMoreElements()) {
                    StorageRecord record = cursor.nextElement();
                    Long id = record.getLong(record.columnIndex("id"));
                    Long remoteUpdate = record.getLongOrNull(record.columnIndex("remote_last_update"));
                    String guid = record.getString(record.columnIndex("guid"));
                    String twinId = i.getId();
                    if(StringUtils.isNotBlank(guid) && !guid.equals(twinId)) {
                        return null;
                    }
                    if(remoteUpdate != null && remoteUpdate > 0) {
                        // remoteUpdate is a Long and remoteLastUpdate a long, so this unboxes and
                        // compares values, not references.
                        if(remoteUpdate == remoteLastUpdate) {
                            item.setKey(id.toString());
                            return item;
                        }
                    } else {
                        item.setKey(id.toString());
                        return item;
                    }
                }
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Cannot check for twins", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Only records that MediaMetadataUtils treats as local files are queued. Any failure while
     * building or inserting the upload is logged and swallowed, so fetchRemoteItem still goes on
     * to return null after calling this.
     */
    private void scheduleUpload(StorageRecord localItem) {
        if(MediaMetadataUtils.isLocalFile(localItem)) {
            try {
                PendingUpload upload = PendingUploadFactory.createPendingUpload(localItem, getSourceId(localItem));
                if (pendingUploadRepository != null) {
                    pendingUploadRepository.insertUpload(upload);
                }
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "Failed to schedule item upload", e);
            }
        }
    }

    private void queueMetadataSave(StorageRecord item) {
        // Casts the record id to Long, so records reaching this path must carry Long ids; the
        // listener receives every name in ItemUpdateListener.propertyNames together with the
        // source id derived from the media type.
        itemUpdateListener.onItemsUpdated((Long) item.getId(), ItemUpdateListener.propertyNames , getSourceId(item));
    }

    /**
     * Fire-and-forget. beginSync sets localItemUpdater to null for every mode except 201 and 205,
     * so records are filled only during those syncs.
     */
    private void fillFromDeviceTwin(StorageRecord remoteItem) {
        if (localItemUpdater != null) {
            localItemUpdater.fillFromDeviceTwin(remoteItem)
                    .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
        }
    }

    /**
     * Returns at once when the server lacks the uploaded-field feature. Otherwise it queries only
     * the guid column of records filtered on the uploaded column, groups them in batches of 200,
     * checks for cancellation before each batch, requests uploaded dates per batch and writes them
     * back. For 450 matching records that is three requests with 200, 200 and 50 guids. Errors
     * inside the stream go to DisposableUtils.LOG_ERROR rather than the catch below.
     */
    private void refreshUploadedField() {
        if (!FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            AppLogger.error(TAG_LOG, () -> "uploaded field not supported on this version");
            return;
        }
        AppLogger.error(TAG_LOG, () -> "Performing 'uploaded' field refresh");
        // This call is outside the try, so whatever it throws reaches endSync's caller instead of
        // being logged here.
        throwIfCancelled();
        try {
            metadataTable.open();
            RecordFilter filter = new RecordFilter();
            String[] columnsName = new String[] {
                    "guid"
            };
            filter.setColumns(columnsName);
            filter.addCondition(metadataTable.columnIndex("uploaded"),
                    false, 8, "NULL");
            RxUtils.toObservable(metadataTable.query(filter))
                    .buffer(200)
                    .doOnNext((batch) -> throwIfCancelled())
                    .flatMap(this::requestUploadedDates)
                    .subscribe(this::applyUploadedDates, DisposableUtils.LOG_ERROR);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error while performing 'uploaded' field refresh", e);
        }
    }

    /**
     * Builds a fresh SapiClient and retriever for each call, and gives the resolver the "id" and
     * "folder" column names to work with.
     */
    private void resolveUnknownParents() {
        AppLogger.trace(TAG_LOG, () -> "resolveUnknownParents");
        ParentResolver resolver = new ParentResolver(originHelper);
        ParentResolver.ParentQuery query = new ParentResolver.ParentQuery("id", "folder", toSyncItem(createSapiClient()));
        resolver.resolveUnknownParents(tables, query);
    }

    /**
     * Reads every stored row once and keys it by name, size and guid; when two rows produce the
     * same key the later row wins. luidByGuid is replaced before the query, so on a failure it may
     * hold only the rows read so far while the returned map is null, sending findTwinItem to the
     * per-item query.
     */
    private Map<String, TwinRecord> buildTwinDetectionMap() {
        AppLogger.trace(TAG_LOG, () -> "buildTwinDetectionMap");
        Map<String, TwinRecord> result = new HashMap<String, TwinRecord>();
        luidByGuid = new HashMap<String, String>();
        RecordCursor cursor = null;
        try {
            metadataTable.open();
            RecordFilter filter = new RecordFilter();
            String[] columnsName = new String[] {"id", "name", "size", "remote_last_update", "guid"};
            filter.setColumns(columnsName);
            cursor = metadataTable.query(filter);
            while(cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                String name = record.getString(record.columnIndex("name"));
                Long size = record.getLongOrNull(record.columnIndex("size"));
                Long remoteLastUpdate = record.getLongOrNull(record.columnIndex("remote_last_update"));
                String guid = record.getString(record.columnIndex("guid"));
                // For name "a.jpg", size 1024 and guid "g1" the key is "a.jpg1024g1".
                String key = buildTwinKey(name, size, guid);
                result.put(key, newTwinRecord((Long) record.getId(), remoteLastUpdate));
                String luid = String.valueOf(record.getId());
                // A record with a null guid is stored under the HashMap's null key.
                luidByGuid.put(guid, luid);
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot build twin detection map", e);
            result = null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
        }

        return result;
    }

    private Vector<String> getFilterTypes() {
        return filterTypes;
    }

    @Override
    public void setItemKeys(List<String> keys) {
        pendingKeys = keys;
    }

    public String previewFileName(String name) {
        // For the name "42" this yields "thumb_preview_42_v12.jpg"; getPreviewPath passes the
        // record id as the name.
        String fileName = "thumb_preview_" + name + "_v12.jpg";
        return fileName;
    }

    public String previewPath(String guid) {
        return joinPath(previewFileName(guid), getThumbDir());
    }

    /**
     * Used by fetchRemoteItem only when reprocess is true; the label is looked up in
     * MediaTypePluginRegistry for the given media type.
     */
    private ItemRetriever createAggressiveRetriever(SapiClient client, String type) {
        String label = MediaTypePluginRegistry.getLabelForType(type);
        return new AggressiveItemRetriever(client, type, label);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void endSync() throws SyncException {
        super.endSync();
        // The maps are dropped right after super.endSync, so any lookup from here on, including
        // those made during pending operations, goes through table queries.
        // performPendingOperations may throw before refreshUploadedField runs.
        if(twinMap != null) {
            twinMap.clear();
            twinMap = null;
        }
        if(luidByGuid != null) {
            luidByGuid.clear();
            luidByGuid = null;
        }
        resolveUnknownParents();
        performPendingOperations();
        refreshUploadedField();
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public int getAllItemsCount() throws SyncException {
        // isItemCountRequired returns false, and this value stays -1 until getAllItemsKeys has
        // been called.
        return itemCount;
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        // Lists every record id as a string and counts them into itemCount. Any failure becomes a
        // SyncException with code 10, after the cursor is closed in the finally block.
        AppLogger.trace(TAG_LOG, () -> "getAllItemsKeys");
        itemCount = 0;
        RecordCursor cursor;
        Vector keys = new Vector();
        cursor = null;
        try {
            metadataTable.open();
            RecordFilter filter = new RecordFilter();
            String [] columnsName = new String[] {"id"};
            filter.setColumns(columnsName);
            int nameIndex = metadataTable.columnIndex("id");
            cursor = metadataTable.query(filter);
            while(cursor.hasMoreElements()){
                StorageRecord nextElement = cursor.nextElement();
                String key = String.valueOf(nextElement.getLong(nameIndex));
                keys.addElement(key);
                itemCount++;
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot get all items from table", e);
            throw new SyncException(10, "Cannot get items from metadata table");
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {}
            }
        }
        return keys.elements();
    }
    
    public Table getMetadataTable() {
        return metadataTable;
    }

    public List<String> getPendingKeys() {
        return pendingKeys;
    }

    public String[] getFileSuffixes() {
        return fileSuffixes;
    }

    public final String getTempDir() {
        return tempDir;
    }

    public final String getThumbDir() {
        return thumbDir;
    }

    /**
     * The query returns only ids, so each full record is reloaded through
     * MediaMetadataUtils.findItem before processItem sees it. An exception for one item is logged
     * and the walk goes on with the next. A cancellation raised inside the loop is caught by the
     * outer catch and only logged, so the method then returns normally; the check at the top sits
     * outside the try and propagates.
     */
    protected void performPendingOperations() throws SyncException {
        AppLogger.error(TAG_LOG, () -> "Perform pending operations");
        throwIfCancelled();
        RecordCursor cursor = null;
        try {
            metadataTable.open();
            RecordFilter filter = new RecordFilter();
            String [] columnsName = new String[] {"id"};
            filter.setColumns(columnsName);
            cursor = metadataTable.query(filter);
            while(cursor.hasMoreElements()){
                StorageRecord nextElement = cursor.nextElement();
                StorageRecord item = MediaMetadataUtils.findItem(nextElement.getId(), metadataTable);
                try {
                    processItem(item);
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, () -> "Error while performing pending operation for item: "
                            + item.getId(), e);
                }
                throwIfCancelled();
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error while performing pending operations", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the id of the first record whose guid matches, or null when none matches or the
     * query fails with an IOException.
     */
    private String findItemLuid(String guid) {
        RecordCursor cursor = null;
        String result = null;
        try {
            metadataTable.open();
            RecordFilter filter = metadataTable.newFilter();
            filter.addCondition(metadataTable.columnIndex("guid"), true, 0, guid);
            String[] columnsName = new String[] {"id", "guid"};
            filter.setColumns(columnsName);
            cursor = metadataTable.query(filter);
            if (cursor != null && cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                result = String.valueOf(record.getId());
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Cannot retrieve item luid", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A download is queued only when the file at the record's item path already exists; its parent
     * directory is the target folder given to the download.
     */
    private void downloadRemoteBinary(StorageRecord record) {
        File target = new File(MediaMetadataUtils.getItemPath(record));
        if(target.exists()) {
            PendingDownload download = PendingDownloadFactory.create(record, getSourceId(record), target.getParent());
            if (pendingDownloadRepository != null) {
                pendingDownloadRepository.saveEntry(download);
            }
        }
    }

    /**
     * Creates a new retriever on each call, scoped to the filter types, the store ids from getIds,
     * any pending keys, the account and the session tracker.
     */
    @Override
    public ItemRetriever toSyncItem(SapiClient client) {
        return new MediaRemoteItemsRetriever(client, getFilterTypes(), getIds(), getPendingKeys(),
                accountName, controller.getServices(), syncSessionInfo);
    }

    @Override
    public String getThumbnailPath(StorageRecord record) {
        // The record id, not its guid, names the thumbnail, giving thumbDir plus
        // "/thumb_small_<id>_v12".
        return getLuidSmallThumb(record.getId().toString());
    }

    /**
     * Verify if the file name is accepted from the source types configuration
     *
     * @param path The image name including extension. If null the match will always fail.
     */
    public boolean matchesFilter(String path) {

        // Both the path and each suffix are lowercased, so with suffix ".jpg" the path "IMG.JPG"
        // matches.
        if(fileSuffixes == null || fileSuffixes.length == 0) {
            // no filter specified: everything accepted
            return true;
        }

        if(path == null) {
            // no input file: fail
            return false;
        }

        path = path.toLowerCase();
        // verify if the type of the file is accepted
        for (String ext : fileSuffixes) {
            if (path.endsWith(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int updateItem(SyncItem item) throws SyncException {
        // Delegates with sendStateChanged true, so the saved record notifies observers.
        return updateMetadataItem(item, true);
    }

    @Override
    public String getPreviewPath(StorageRecord item) {
        String luid = item.getId().toString();
        return previewPath(luid);
    }

    @Override
    public ArrayList<String> getNames() {
        return MediaMetadataUtils.getAllGuids(metadataTable);
    }

    /**
     * Returns a new client on every call; it is protected so subclasses can supply their own
     * client.
     */
    protected SapiClient createSapiClient() {
        return new SapiClient(configuration);
    }

    /**
     * Asks only for the uploaded field and lists the non-blank guids of the batch as the where
     * clause. fromCallable defers the request until flatMap subscribes, so it runs inside the
     * stream and its errors go to the stream's error handler.
     */
    private ObservableSource<OptionalValue<SapiClient.SapiItemPage>> requestUploadedDates(final List<StorageRecord> batch) {
        JSONArray select = new JSONArray();
        select.append("uploaded");

        AppLogger.error(TAG_LOG, () -> "Retrieving uploaded dates from server");
        final JSONArray where = new JSONArray();
        for (StorageRecord record : batch) {
            String guid = MediaMetadataUtils.getGuid(record);
            if (StringUtils.isNotBlank(guid)) {
                where.append(guid);
            }
        }
        return Observable.fromCallable(() -> fetchUploadedDates(where, select));
    }

    private OptionalValue<SapiClient.SapiItemPage> fetchUploadedDates(final JSONArray where,
                                                              final JSONArray select) throws SapiException {
        // A response without a page becomes an empty OptionalValue, and applyUploadedDates then
        // does nothing for that batch.
        return OptionalValue.ofNullable(toSyncItem(createSapiClient()).getItemsWithQuery(where, select).page);
    }

    private boolean localFileExists(String path, String uri) {
        if (uri != null) {
            Uri contentUri = Uri.parse(uri);
            AppLogger.info(TAG_LOG, () -> "Checking if " + uri + " exists locally");
            InputStream stream = null;
            try {
                stream = configuration.getContext().getContentResolver().openInputStream(contentUri);
                AppLogger.trace(TAG_LOG, () -> "File exists locally path:" + path + " Uri:" + uri);
                return true;
            } catch (FileNotFoundException e) {
                AppLogger.debug(TAG_LOG, () -> "File does not exist locally");
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {}
                }
            }
        }
        return path != null && (path.startsWith("file://") || path.startsWith("/"));
    }

    @Override
    public void beginSync(int syncMode) throws SyncException {

        try {
            LocalFile thumbDirFile = new LocalFile(thumbDir);
            if (!thumbDirFile.exists()) {
                // A missing thumbnail directory is treated as lost local state: the directory is
                // created, the sync anchor reset and the tables created again. Failures here are
                // logged and the sync still goes on.
                AppLogger.info(TAG_LOG, () -> "Missing thumbnails directory, create it and force a full sync");

                thumbDirFile.mkdir();
                getSyncAnchor().reset();
                try {
                    metadataTable.open();
                    metadataTable.createTables();
                } finally {
                    try {
                        metadataTable.close();
                    } catch (IOException ioException) {
                        // Ignore
                    }
                }
            }
            thumbDirFile.close();
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, "Cannot create thumbnails directory: " + thumbDir, e);
        }

        try {
            LocalFile tempDirFile = new LocalFile(tempDir);
            if (!tempDirFile.exists()) {
                tempDirFile.mkdir();
            }
            tempDirFile.close();
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot create temporary directory to sync: " + tempDir, e);
        }
        super.beginSync(syncMode);
        // Only modes 201 and 205 keep localItemUpdater and build the twin map; every other mode
        // clears both maps so lookups query the table.
        if(syncMode == 201 || syncMode == 205) {
            twinMap = buildTwinDetectionMap();
        } else {
            localItemUpdater = null;
            twinMap = null;
            luidByGuid = null;
        }
    }
    
    /**
     * @inheritDoc
     */
    @Override
    protected void releaseResources() {
    }

    private boolean startDownloadIfDirty(StorageRecord item) {
        // The download starts only when item_remote_dirty is exactly 1; null or any other value
        // leaves the record alone.
        Long flag = item.getLongOrNull(item.columnIndex("item_remote_dirty"));
        if(flag != null && flag == 1) {
            AppLogger.error(TAG_LOG, () -> "Remote item binary is dirty, starting download");
            downloadRemoteBinary(item);
            return true;
        }
        return false;
    }

    @Override
    public Vector<String> getIds() {
        Vector<String> mediaStores = new Vector<String>();
        // "omh" is always the first id, followed by any store names from the registry; a new
        // vector is built on every call.
        mediaStores.add("omh");
        if (originResolver != null) {
            mediaStores.addAll(originResolver.getStoreNames());
        }
        return mediaStores;
    }

    /**
     * @return the name of the small thumbnail for the item identified by the
     *         given id
     */
    public String smallThumbName(String guid) {
        // For "42" this gives "thumb_small_42_v12", with no extension, unlike the preview name.
        return "thumb_small_"+guid+"_v12";
    }

    /**
     * Groups origin table operations per OriginStore so each store's table is opened once and gets
     * one batch. N items with an origin get a new origin record with operation code 0. U items
     * only update an origin record that already exists, with code 1. Any other operation looks the
     * store up by luid and queues code 2 with the record id. Every item key must parse as a long.
     */
    private void updateOriginMetadata(ArrayList<SyncItem> list) {
        AppLogger.info(TAG_LOG, () -> "Updating origin metadata for received items");
        if (originResolver != null) {
            Map<OriginStore, Vector<Table.TupleOperation>> operationsByStore =
                    new HashMap<OriginStore, Vector<Table.TupleOperation>>();
            for (SyncItem item: list) {
                Long luid = Long.valueOf(item.getKey());
                if (item.getOperation() == 'N') {
                    ExtendedSyncItem extendedItem = (ExtendedSyncItem) item;
                    MediaItem2 mediaItem = extendedItem.getPayload();
                    MediaItem2.Origin2 origin = mediaItem.getOrigin();
                    if (origin != null) {
                        OriginStore originStore = originResolver.getStore(mediaItem.getOriginName());
                        if (originStore != null) {
                            Table table = originStore.getTable();
                            StorageRecord record = table.newRecord();
                            originStore.populate(record, origin, luid);
                            addOriginOperation(
                                    table.new TupleOperation(0, record),
                                    originStore, operationsByStore);
                            
                        }
                    }
                } else if (item.getOperation() == 'U') {
                    ExtendedSyncItem extendedItem = (ExtendedSyncItem) item;
                    MediaItem2 mediaItem = extendedItem.getPayload();
                    MediaItem2.Origin2 origin = mediaItem.getOrigin();
                    if (origin != null) {
                        OriginStore originStore = originResolver.getStore(mediaItem.getOriginName());
                        if (originStore != null) {
                            StorageRecord record = originStore.getOriginItem(luid); 
                            if (record != null) {
                                originStore.populate(record, origin, luid);
                                addOriginOperation(
                                        originStore.getTable().new TupleOperation(1, record),
                                        originStore, operationsByStore);
                            }
                        }
                    }
                } else {
                    OriginStore originStore = originResolver.findStore(luid);
                    if (originStore != null) {
                        StorageRecord record = originStore.getOriginItem(luid);
                        if (record != null) {
                            addOriginOperation(
                                    originStore.getTable().new TupleOperation(2, record.getId()),
                                    originStore, operationsByStore);
                        }
                    }
                }
            }
            
            // A failure in one store's batch is logged and the remaining stores are still applied;
            // each table is closed whatever happens.
            for (OriginStore store: operationsByStore.keySet()) {
                try {
                    store.getTable().open();
                    store.getTable().applyOperations(operationsByStore.get(store));
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, () -> "Failed to update origin metadata table", e);
                } finally {
                    try {
                        store.getTable().close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Reads the stored row first as the old record, then loads a fresh copy that the mapper fills
     * and saves with updateRecord, not saveRecord, so no state-change flag is passed. The mapper's
     * createMessage result is returned; on any failure a NonBlockingSyncException with code 10 is
     * thrown instead.
     */
    protected PlaybackUrl updateMetadataTable(SyncItem item) throws SyncException {
        PlaybackUrl url = PlaybackUrl.EMPTY;
        try {
            ExtendedSyncItem ei = (ExtendedSyncItem) item;
            long itemKey = Long.parseLong(item.getKey());
            RecordCursor cursor = null;
            try {
                metadataTable.open();
                RecordFilter filter = metadataTable.filterById(itemKey);
                cursor = metadataTable.query(filter);
                StorageRecord oldRecord = null;
                if (cursor.hasMoreElements()) {
                    oldRecord = cursor.nextElement();
                }
                StorageRecord record = metadataTable.loadRecord(itemKey);
                url = MediaTypePluginRegistry.createMapperForType(ei.getPayload().getMediaType(), originHelper,
                        controller.getPlatformHelper()).createMessage(record, oldRecord, ei);
                metadataTable.updateRecord(record);
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignored) {}
            }

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        return url;
    }

    private int getSourceId(StorageRecord item) {
        return MediaMetadataUtils.getSourceIdByRawMediaType(item);
    }

    /**
     * Returns null both when no row has this id and when the query fails with an IOException; the
     * key must parse as a long.
     */
    private StorageRecord findItemById(SyncItem item) {
        Long id = Long.valueOf(item.getKey());
        StorageRecord result = null;
        RecordCursor cursor = null;
        try {
            metadataTable.open();
            RecordFilter filter = metadataTable.filterById(id);
            cursor = metadataTable.query(filter);
            if (cursor.hasMoreElements()) {
                result = cursor.nextElement();
            } else {
                AppLogger.error(TAG_LOG, () -> "Cannot find item with id: " + id);
            }
            cursor.close();
        } catch (IOException e) {
            AppLogger.debug(TAG_LOG, () -> "Failed to retrieve item with id: " + id);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Null parts are skipped and the rest joined with no separator: name "a.jpg", size null and
     * guid "g1" give "a.jpgg1".
     */
    private String buildTwinKey(String name, Long size, String guid) {
        StringBuilder key = new StringBuilder();
        if(name != null) {
            key.append(name);
        }
        if(size != null) {
            key.append(size);
        }
        if(guid != null) {
            key.append(guid);
        }
        return key.toString();
    }

    public PreviewDownloader createPreviewDownloader(StorageRecord item) {
        return new PreviewDownloader(item, getMetadataTable(), tempDir, thumbDir, this);
    }

    public String getLuidSmallThumb(String luid) {
        return joinPath(smallThumbName(luid), getThumbDir());
    }

    private TwinRecord newTwinRecord(Long id, Long remoteUpdate) {
        return new TwinRecord(id, remoteUpdate);
    }

    /**
     * Holds what findTwinMatch needs from a stored row: the local id to hand back as the key and
     * the stored remote_last_update for the date check.
     */
    private class TwinRecord {
        public Long itemId;
        public Long remoteLastUpdate;

        public TwinRecord(Long id, Long remoteUpdate) {
            itemId = id;
            remoteLastUpdate = remoteUpdate;
        }
    }

    /**
     * The order of steps matters. Dirty local files get their download queued first, and deleted
     * items are removed and skipped. A failed upload status triggers a server refresh through the
     * aggressive retriever, while a permanently failed local upload goes to handleUploadFailure.
     * For anything else, a metadata-only change is handed to the listener, and a record with
     * upload status 0, 1 or 3 that has no local file left is removed.
     */
    protected void processItem(StorageRecord item) throws Exception {
        if(item == null) {
            return;
        }

        Long luid = item.getLong(metadataTable.columnIndex("id"));

        if(MediaMetadataUtils.isLocalFile(item)) {
            startDownloadIfDirty(item);
        }

        if (MediaMetadataUtils.isDeleted(item)) {
            deleteLocalItem(luid);
            return;
        }
        // Compared below by unboxing; if getLong returns null here the comparison throws, and
        // performPendingOperations logs that for this item only.
        Long uploadStatus = item.getLong(metadataTable.columnIndex("upload_content_status"));
        String guid = item.getString(item.columnIndex("guid"));
        String mediaType = item.getString(item.columnIndex("media_type"));
        if(MediaMetadataUtils.isUploadStatusFailed(item)) {
            AppLogger.error(TAG_LOG, () -> "Item is not yet validated. Check from server");
            refreshItemFromServer(item, luid, guid, mediaType, true);
        } else if(MediaMetadataUtils.isLocalFile(item) && MediaMetadataUtils.isUploadStatusPermanentlyFailed(item)) {
            new ItemUploadStatusDispatcher().handleUploadFailure(
                luid, metadataTable, excludedTable, this, controller.getUploadManager(), controller.getContentStore());
        } else {

            String path = item.getStringOrNull(item.columnIndex("item_path"));

            String uri = item.getString(item.columnIndex("item_uri"));

            boolean metadataDirty = FileTupleBuilder.isDirty(item);
            boolean binaryDirty = FileTupleBuilder.isDirtyContent(item);
            if(metadataDirty && !binaryDirty) {
                queueMetadataSave(item);
            } else if((uploadStatus == 3L ||
                    uploadStatus == 1L ||
                    uploadStatus == 0L) && !localFileExists(path, uri)) {
                AppLogger.info(TAG_LOG, () -> "Item is pending upload but there is no local file, removing from digital life");
                MediaMetadataUtils.removeItem(item.getId(), metadataTable);
            }
        }
    }

    /**
     * Builds all table operations first and applies them in two batches at the end. Each item
     * starts with status -1 and gets 1 on an unexpected exception; other non-blocking exceptions
     * are only logged. Code 419 sets status 4 and is rethrown, which leaves this method before
     * either batch is applied, so no item of the batch is stored. An IOException from opening the
     * tables is only logged, and the method returns normally.
     */
    @Override
    public void applyChanges(Vector<SyncItem> items) throws SyncException {

        IOException openError = null;
        try {
            metadataTable.open();
            excludedTable.open();
            Vector<TupleOperation> operations = new Vector<Table.TupleOperation>();
            Vector<TupleOperation> excludeOperations = new Vector<Table.TupleOperation>();
            Vector<SyncItem> opItems = new Vector<SyncItem>();
            for (SyncItem syncItem : items) {
                int status = -1;
                int opCount = operations.size();
                throwIfCancelled();
                try {
                    if(syncItem.getOperation() == 'N'){
                        applyItemInsert(syncItem, operations);
                    } else if(syncItem.getOperation() == 'U'){
                        applyItemUpdate(syncItem, operations);
                    } else {
                        applyItemChange(syncItem, operations, excludeOperations);
                    }
                } catch(NonBlockingSyncException ignored) {
                    if (ignored.getCode() == 419) {
                        status = 4;
                        throw ignored;
                    } else {
                        AppLogger.error(TAG_LOG, () -> "Non blocking exception while applying change", ignored);
                    }
                } catch (Exception e) {
                    status = 1;
                    AppLogger.error(TAG_LOG, () -> "Non blocking exception while applying change", e);
                } finally {
                    syncItem.setStatus(status);
                    // Example: item A adds one operation and item B two, giving operations indexes
                    // 0, 1 and 2 and opItems [A, B, null]. An item that added no operation gets no
                    // entry and is never reported.
                    for (int k = opCount; k < operations.size(); k++) {
                        opItems.addElement(k == opCount ? syncItem : null);
                    }
                }
            }
            try {
                excludedTable.applyOperations(excludeOperations);
            } catch (Exception ignored) {
                AppLogger.error(TAG_LOG, () -> "Failed to apply operations on excluded metadata", ignored);
            }           
            try {
                // Failure of the main batch becomes a NonBlockingSyncException with code 10 and
                // skips onItemsReceived, whereas a failure of the excluded batch above is only
                // logged.
                metadataTable.applyOperations(operations);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "Failed to apply operations", e);
                throw new NonBlockingSyncException(10, "Cannot update metadata table");
            }
            ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
            for (int i = 0 ; i < operations.size(); i ++) {
                TupleOperation tupleOperation = operations.elementAt(i);
                // opItems holds the item that added operation i at the index of its first
                // operation and null at the indexes of any further ones, so each item is
                // reported once.
                SyncItem syncItem = opItems.elementAt(i);
                if (syncItem == null) {
                    continue;
                }
                StorageRecord record = tupleOperation.getRecord();
                if (syncItem.getOperation() == 'N') {
                    // New records receive their id when the batch is applied, so an N item can
                    // only take its local key at this point.
                    syncItem.setKey(record.getId().toString());
                }
                syncItem.setStatus(0);
                receivedItems.add(syncItem);
            }
            onItemsReceived(receivedItems);
        } catch (IOException e) {
            openError = e;
        }

        if(openError != null) {
            AppLogger.error(TAG_LOG, () -> "Cannot access metadata table", openError);
        }
    }

    /**
     * The mapper receives both the record to fill and a separately loaded copy of the stored row,
     * then operation code 1 is queued. A non-numeric key is logged and no operation is queued, so
     * the item is not reported.
     */
    private void applyItemUpdate(SyncItem syncItem, Vector<TupleOperation> operations) {
        ExtendedSyncItem ei = (ExtendedSyncItem) syncItem;
        try {
            Long itemKey = Long.parseLong(syncItem.getKey());
            StorageRecord record = metadataTable.loadRecord(itemKey);
            MediaTypePluginRegistry.createMapperForType(ei.getPayload().getMediaType(), originHelper, controller.getPlatformHelper())
                    .onItemChanged(record, MediaMetadataUtils.findItem(itemKey, metadataTable), ei);
            operations.addElement(metadataTable.new TupleOperation(1, record));
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, () -> "Invalid format for item key: " + syncItem.getKey(), e);
        }
    }

    /**
     * Single-item path that inserts at once instead of batching; unlike applyItemInsert it does
     * not fill from a device twin. The item's key becomes the new record id before onItemsReceived
     * runs.
     */
    @Override
    protected int addItem(SyncItem item) throws SyncException {
        try {
            ExtendedSyncItem ei = (ExtendedSyncItem) item;
            StorageRecord record = metadataTable.newRecord();
            MediaTypePluginRegistry.createMapperForType(ei.getPayload().getMediaType(), originHelper, controller.getPlatformHelper())
                    .onItemChanged(record, null, ei);
            metadataTable.insertRecord(record);
            item.setKey(record.getId().toString());
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, item);
        onItemsReceived(receivedItems);
        return item.getStatus();
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        // The same key is used first as a file path for LocalFile and then parsed as a numeric id
        // for the table removal; a key that does not parse as a long throws after the file step.
        AppLogger.error(TAG_LOG, () -> "deleteItem " + key);
        LocalFile file = null;
        try {
            file = new LocalFile(key);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot delete item", e);
        }
        finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {}
            }
        }
        MediaMetadataUtils.removeItemById(Long.valueOf(key), metadataTable, excludedTable);
        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, new SyncItem(key));
        onItemsReceived(receivedItems);
        return super.deleteItem(key);
    }

    /**
     * Origin metadata is updated for every item first. Then each item with status 0 is reloaded,
     * and only U items go through rename handling. A NonBlockingSyncException from one item does
     * not stop the rest; after the loop the last one caught is rethrown, so with two failures only
     * the second reaches the caller.
     */
    protected void onItemsReceived(ArrayList<SyncItem> items) {

        AppLogger.trace(TAG_LOG,() -> "itemsReceived");
        updateOriginMetadata(items);

        NonBlockingSyncException err = null;
        for (SyncItem item: items) {
            if(item.getStatus() == 0) {
                StorageRecord savedRecord = findItemById(item);
                if(savedRecord != null) {
                    if(item.getOperation() == 'U') {
                        try {
                            handleUpdatedItem(savedRecord, item);
                        } catch(NonBlockingSyncException e) {
                            err = e;
                        }
                    }
                } else {
                    AppLogger.debug(TAG_LOG, () -> "Cannot find received item: " + item.getKey());
                }
            }
        }

        if(err != null) {
            throw err;
        }
    }

    /**
     * Creates the store's vector on first use, so every store key in the map has at least one
     * operation.
     */
    private void addOriginOperation(Table.TupleOperation operation, OriginStore store,
            Map<OriginStore, Vector<Table.TupleOperation>> operationsByStore) {
        if (!operationsByStore.containsKey(store)) {
            operationsByStore.put(store, new Vector<Table.TupleOperation>());
        }
        operationsByStore.get(store).add(operation);
    }

    @Override
    public SyncItem findTwinItem(SyncItem remoteBlob) {
        // twinMap is present only during 201 and 205 syncs where building it succeeded; otherwise
        // each remote item costs one table query.
        if(twinMap == null) {
            return findTwin(remoteBlob);
        } else {
            return findTwinMatch(remoteBlob, twinMap);
        }
    }

    private SyncItem refreshItemFromServer(StorageRecord record, Long id, String guid, String mediaType, boolean byUuid) throws JSONException {
        // Passes notifyObservers true, so the refreshed record is saved with state-change
        // notification.
        return refreshMetadataFromServer(record, id, guid, mediaType, byUuid, true);
    }

    /**
     * @return the item url used to load metadata
     */
    private String getItemRemoteUrl(Long remoteId) {
        // Reads the uri of the record with this id through MediaMetadataUtils.
        StorageRecord item = MediaMetadataUtils.findItem(remoteId, metadataTable);
        return MediaMetadataUtils.getItemUri(item);
    }

    /**
     * Applies the same date rule as findTwin, but the guid is part of the key here, so a stored
     * record whose guid is empty or differs from the remote id never matches. With stored
     * remote_last_update 0, name, size and guid alone decide the match.
     */
    private SyncItem findTwinMatch(SyncItem remoteBlob, Map<String, TwinRecord> twinsMap) {
        ExtendedSyncItem eItem = (ExtendedSyncItem)remoteBlob;
        MediaItem2 i = eItem.getPayload();
        String name = i.getName();
        Long size = i.getSize();
        String guid = i.getId();
        String twinKey = buildTwinKey(name, size, guid);
        TwinRecord r = twinsMap.get(twinKey);
        if(r != null) {
            Long remoteLastUpdate = r.remoteLastUpdate;
            if(remoteLastUpdate != null && remoteLastUpdate > 0) {
                long remoteDate = i.getDate();
                // The stored value is a Long and the remote date a long, so this comparison
                // unboxes and compares values.
                if(remoteLastUpdate == remoteDate) {
                    Long luid = r.itemId;
                    remoteBlob.setKey(luid.toString());
                    return remoteBlob;
                }
            } else {
                Long luid = r.itemId;
                remoteBlob.setKey(luid.toString());
                return remoteBlob;
            }
        }

        return null;
    }

    @Override
    public PlaybackUrl getItemController(StorageRecord record) {
        // Refresh failures are logged and leave playbackUrl null, which is then returned.
        AppLogger.trace(TAG_LOG, () -> "refreshItemTemporaryMetadata " + record.getId());
        final String guid = record.getString(metadataTable.columnIndex("guid"));
        final String mediaType = record.getString(record.columnIndex("media_type"));
        PlaybackUrl playbackUrl = null;
        try {
            playbackUrl = refreshTemporaryMetadata(record, (Long) record.getId(), guid, mediaType);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, e);
        }
        final TranscodingRelation cache = new TranscodingRelation();
        final String cached = cache.getTranscodingStatus(guid);
        // The transcoding cache is updated only for a guid that already has a cached status and
        // only when that status differs; a guid with no cached entry is not added.
        if (playbackUrl != null && cached != null) {
            final String status = playbackUrl.getStatus();
            if (!cached.equals(status)) {
                cache.saveStatus(guid, status);
            }
        }
        return playbackUrl;
    }

    @Override
    public PhotoSyncItem createItem(String guid, String type, char operation, String cTag, JSONObject metadata, String mediaType) throws JSONException {
        return new ExtendedSyncItem(guid, type, operation, cTag, metadata, mediaType);
    }

    /**
     * The mapper fills a new record and the device twin fill is started before operation code 0 is
     * queued; the record receives its id only when applyChanges applies the batch.
     */
    private void applyItemInsert(SyncItem syncItem, Vector<TupleOperation> operations) {
        ExtendedSyncItem ei = (ExtendedSyncItem) syncItem;
        StorageRecord record = metadataTable.newRecord();
        MediaTypePluginRegistry.createMapperForType(ei.getPayload().getMediaType(), originHelper, controller.getPlatformHelper())
                .onItemChanged(record, null, ei);
        
        fillFromDeviceTwin(record);
        operations.addElement(metadataTable.new TupleOperation(0, record));
    }

    /**
     * Used for any operation other than N and U. removeFromDigitalLifeBatch appends to both the
     * metadata and excluded vectors; if no stored record has this key nothing is queued and the
     * item goes unreported.
     */
    private void applyItemChange(SyncItem syncItem, Vector<TupleOperation> operations, Vector<TupleOperation> excludeOperations) {
        try {
            Long itemKey = Long.valueOf(Long.parseLong(syncItem.getKey()));
            StorageRecord oldRecord = MediaMetadataUtils.findItem(itemKey, metadataTable);
            if (oldRecord != null) {
                MediaMetadataUtils.removeFromDigitalLifeBatch(oldRecord, metadataTable, excludedTable, operations, excludeOperations);
            }
        } catch (NumberFormatException e) {
            AppLogger.error(TAG_LOG, () -> "Invalid format for item key: " + syncItem.getKey(), e);
        }
    }

    @Override
    protected boolean isItemCountRequired() {
        return false;
    }

    /**
     * Like applyItemUpdate but writes at once with saveRecord, passing sendStateChanged through.
     * updateItem calls it with true and refreshMetadataFromServer with its notifyObservers flag.
     * Any failure becomes a NonBlockingSyncException with code 10, and onItemsReceived runs only
     * after a successful save.
     */
    protected int updateMetadataItem(SyncItem item, boolean sendStateChanged) throws SyncException {
        try {
            ExtendedSyncItem ei = (ExtendedSyncItem) item;
            long itemKey = Long.parseLong(item.getKey());
            StorageRecord record = metadataTable.loadRecord(itemKey);
            MediaTypePluginRegistry.createMapperForType(ei.getPayload().getMediaType(), originHelper, controller.getPlatformHelper())
                    .onItemChanged(record, MediaMetadataUtils.findItem(Long.valueOf(itemKey), metadataTable), ei);
            metadataTable.saveRecord(record, sendStateChanged);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, item);
        onItemsReceived(receivedItems);
        return item.getStatus();
    }

    public String joinPath(String fileName, String parentDir) {
        StringBuilder path = new StringBuilder();
        path.append(parentDir);
        // A slash is added only when the parent lacks one, so "/t" and "/t/" both give "/t/a" for
        // the name "a"; a null parent throws.
        if(!parentDir.endsWith("/")) {
            path.append("/");
        }
        return path.append(fileName).toString();
    }

    @Override
    public String findLuidByGuid(String id) {
        // While the map exists a guid missing from it returns null without a table query.
        if(luidByGuid != null) {
            return lookupValue(id, luidByGuid);
        } else {
            return findItemLuid(id);
        }
    }

    private String lookupValue(String id, Map<String, String> luidByGuid) {
        return luidByGuid.get(id);
    }

    @Override
    public boolean acceptItem(String path, boolean canceled) {
        boolean result = super.acceptItem(path, canceled);
        if(result) {
            return result;
        } else {
            return false;
        }
    }

    /**
     * Checks that there is enough space to download a file to the given directory.
     *
     * @param size the size of the file that needs to be downloaded
     * @param directory the directory where the file needs to be saved
     */
    public void checkStorageSpace(long size, final String directory) throws StorageLimitException {
        StorageLimit storageSpaceChecker = customization.getStorageLimit();
        AppLogger.trace(TAG_LOG, () -> "Checking storage space before downloading item to directory " + directory);
        try {
            KeyValueStore store = PlatformLocator.getFileSystem();
            long creationTime = store.getCreationTime(directory);
            long lastModifiedTime = store.getLastModified(directory);
            long usedSpace = store.getUsedSpace(directory);

            storageSpaceChecker.checkSpace(size, directory, creationTime, lastModifiedTime, usedSpace);
            AppLogger.error(TAG_LOG, () -> "Enough storage space");
        } catch (StorageLimitException e) {
            throw e;
        } catch (Throwable t) {
            AppLogger.debug(TAG_LOG, () -> "Unknown error while checking storage space: device may be full");
            throw new StorageLimitException(size, storageSpaceChecker);
        }
    }

    private void handleUpdatedItem(StorageRecord record, SyncItem item) {
        AppLogger.trace(TAG_LOG, () -> "handleUpdatedItem");
        // Check if the item is locally stored
        String path = record.getString(metadataTable.columnIndex("item_path"));
        if(path != null && path.startsWith("file://")) {
            AppLogger.error(TAG_LOG, () -> "The item is stored locally");
            path = path.substring(7);
            try {
                LocalFile localFile = new LocalFile(path);
                final String localName = localFile.getName();
                String remoteName = record.getStringOrNull(metadataTable.columnIndex("name"));
                if (!localName.equals(remoteName) && !isPlainFileName(remoteName)) {
                    AppLogger.error(TAG_LOG, () -> "Remote item name is not a plain file name, local file not renamed");
                } else if (!localName.equals(remoteName)) {
                    AppLogger.error(TAG_LOG, () -> "The item has been renamed. Renaming local file");
                    // The file has been renamed remotely. We should rename the locally stored file accordingly
                    String dir = path.substring(0, path.lastIndexOf(LocalFile.getSeparator()));
                    StringBuffer newPath = new StringBuffer();
                    newPath.append(dir);
                    newPath.append(LocalFile.getSeparator());
                    newPath.append(remoteName);

                    StorageRecord newRecord = metadataTable.loadRecord(record.getId());
                    newRecord.setString(metadataTable.columnIndex("item_path"), "file://"+newPath.toString());

                    try {
                        metadataTable.open();
                        metadataTable.updateRecord(newRecord);
                    } catch(Exception e) {
                        AppLogger.debug(TAG_LOG, () -> "Error while updating path for item: " + localName);
                    }
                    if(localFile.rename(newPath.toString())) {
                        controller.getPlatformHelper().deleteFile(path);
                        controller.getPlatformHelper().deleteFile(newPath.toString());
                    } else {
                        item.setStatus(9);
                        MediaMetadataUtils.clearLocalPaths(record, metadataTable);
                        throw new NonBlockingSyncException(9,
                                "Local storage error");
                    }
                }
                // We still need to schedule a download if needed since the dirty flag may be present.
                startDownloadIfDirty(record);

            } catch(SecurityException ioe) {
                AppLogger.error(TAG_LOG, () -> "Error while handling item update", ioe);
                item.setStatus(2);
            }
        }
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing a slash, backslash or the
     * platform separator, so a remote name such as "../x" can never move the file out of its
     * directory.
     */
    private boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(LocalFile.getSeparator()) < 0;
    }

    protected void deleteLocalItem(Long id) {
        // Wraps the single id in a vector because ItemsDeleteTask works on a list of ids and both
        // tables.
        Vector<Long> ids = new Vector<Long>(1);
        ids.add(id);
        ItemsDeleteTask t = new ItemsDeleteTask(ids, metadataTable, excludedTable, controller);
        t.execute();
    }

    /**
     * For each returned item, finds the local record by its guid, sets uploaded and queues
     * operation code 1; guids with no local record are skipped. The whole page is written in one
     * batch, and any exception only prints a stack trace and drops that page's updates.
     */
    private void applyUploadedDates(final OptionalValue<SapiClient.SapiItemPage> data) {
        data.ifPresent((itemsPage) -> {
            try {
                AppLogger.error(TAG_LOG, () -> "Applying uploaded dates to client");
                final Vector<Table.TupleOperation> operations = new Vector<Table.TupleOperation>();
                for (int i = 0; i < itemsPage.items.length(); i++) {
                    final JSONObject item = (JSONObject) itemsPage.items.getValue(i);
                    final String guid = item.getString("id");
                    final long uploadedDate = item.getLong("uploaded");
                    final StorageRecord record = MediaMetadataUtils.findItemByGuid(guid, metadataTable);
                    if (record != null) {
                        record.setLong(record.columnIndex("uploaded"), uploadedDate);
                        operations.add(metadataTable.new TupleOperation(1, record));
                    }
                }
                metadataTable.open();
                metadataTable.applyOperations(operations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateItemUploadStatus(Long luid, long status, String guid) {
        AppLogger.trace(TAG_LOG, () -> "updateItemUploadStatus: " + status);
        try {
            metadataTable.open();
            StorageRecord pending = metadataTable.loadRecord(luid);
            // When guid is non-null it is stored together with synchronized 1, pairing the pending
            // record with the remote item. The status is dispatched afterwards even if the table
            // write failed, since the dispatch sits outside the try.
            pending.setLong(metadataTable.columnIndex("upload_content_status"), status);
            if(guid != null) {
                // the file has been validated set guid and synchronized fields to finalize the upload
                pending.setString(metadataTable.columnIndex("guid"), guid);
                pending.setLong(metadataTable.columnIndex("synchronized"), 1L);
            }
            metadataTable.updateRecord(pending);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot update upload status", e);
        }

        uploadStatusUpdater.dispatchStatus(luid, status, metadataTable, excludedTable, this);
    }

    /**
     * A null fetch result becomes a JSONException. Otherwise the item takes the local luid as its
     * key and is saved through updateMetadataItem; an IOException from open is only logged, while
     * a sync exception from updateMetadataItem is not caught here and reaches the caller.
     */
    private SyncItem refreshMetadataFromServer(StorageRecord localItem, Long luid,  String guid, String mediaType, boolean reprocess,
                                     boolean notifyObservers) throws JSONException {
        AppLogger.trace(TAG_LOG, () -> "refreshMetadata " + guid);
        SyncItem item = fetchRemoteItem(localItem, luid, guid, mediaType, reprocess);
        if (item == null) {
            AppLogger.debug(TAG_LOG, () -> "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }
        try {
            metadataTable.open();
            item.setKey(String.valueOf(luid));
            updateMetadataItem(item, notifyObservers);
        } catch (IOException e) {
            AppLogger.debug(TAG_LOG, () -> "Cannot refresh metadata");
        }
        return item;
    }

    /**
     * Uses the plain retriever and writes through updateMetadataTable, so onItemsReceived does not
     * run and the mapper's PlaybackUrl is returned.
     */
    private PlaybackUrl refreshTemporaryMetadata(StorageRecord localItem, Long luid, String guid, String mediaType) throws JSONException {
        AppLogger.trace(TAG_LOG, () -> "refreshMetadataTemporaryInfo " + guid);
        SyncItem item = fetchRemoteItem(localItem, luid, guid, mediaType, false);
        if (item == null) {
            AppLogger.debug(TAG_LOG, () -> "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }
        item.setKey(String.valueOf(luid));
        return updateMetadataTable(item);
    }

    /**
     * reprocess selects the aggressive retriever. A SapiException whose code MediaMetadataUtils
     * maps to a status updates the record's upload status and guid, and null is returned either
     * way. With reprocess set and no item found online, a local file is invalidated and queued for
     * upload again. A found item is wrapped as an ExtendedSyncItem with operation U so later steps
     * treat it as an update.
     */
    private SyncItem fetchRemoteItem(StorageRecord localItem, Long luid,  String guid, String mediaType, boolean reprocess) throws JSONException {
        SapiClient client = createSapiClient();
        ItemRetriever.ItemResult itemResult = null;
        try {
            ItemRetriever retriever = reprocess ? createAggressiveRetriever(client, mediaType) : toSyncItem(client);
            itemResult = retriever.getItem(guid);
        } catch(SapiException e) {
            // there was an error. Check if it is due to validation failed and set the upload status accordingly
            Long s = MediaMetadataUtils.getCodeId(e.getCode());
            if(s != null) {
                // update the guid field to pair the pending record wit the guid of the remote item
                updateItemUploadStatus(luid, s, guid);
            }
            return null;
        }
        SyncItem item = null;
        if(itemResult != null) {
            if (reprocess && itemResult.item == null) {
                if (MediaMetadataUtils.isLocalFile(localItem)) {
                    AppLogger.info(TAG_LOG, () -> "Local item not found online, rescheduling upload");
                    invalidateItem(localItem.getId());
                    scheduleUpload(localItem);
                }
                AppLogger.debug(TAG_LOG, () -> "Item not found online");
                return null;
            }
            MediaItem2 result = new MediaItem2(itemResult.item.json, itemResult.item.photoFilter);
            item = new ExtendedSyncItem(guid, getConfig().getType(), 'U', null, result);
        }
        return item;
    }

    /**
     * Marks the record dirty in metadata and content, clears synchronized and the guid, and sets
     * upload status 3; errors are only logged.
     */
    private void invalidateItem(Object id) {
        try {
            metadataTable.open();
            StorageRecord record = metadataTable.loadRecord(id);
            record.setLong(metadataTable.columnIndex("dirty"), 1L);
            record.setLong(metadataTable.columnIndex("dirty_content"), 1L);
            record.setLong(metadataTable.columnIndex("synchronized"), 0L);
            record.setLong(metadataTable.columnIndex("upload_content_status"),
                    3L);
            record.setString(metadataTable.columnIndex("guid"),
                    "");
            metadataTable.updateRecord(record);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot invalidate item", e);
        }
    }

    @Override
    public StorageRecord refreshMetadata(StorageRecord localItem) {
        return refreshMetadata(localItem, true);
    }

    /**
     * On success returns a record read again from the table; on any failure it logs the error and
     * returns the record passed in unchanged.
     */
    @Override
    public StorageRecord refreshMetadata(StorageRecord localItem, boolean notifyObservers) {
        final Object itemId = localItem.getId();
        AppLogger.trace(TAG_LOG, () -> "refreshItemMetadata " + itemId);
        final String guid = localItem.getString(localItem.columnIndex("guid"));
        final String mediaType = localItem.getString(localItem.columnIndex("media_type"));
        try {
            refreshMetadataFromServer(localItem, (Long) localItem.getId(), guid, mediaType, false, notifyObservers);
            localItem = MediaMetadataUtils.findItem(localItem.getId(), getMetadataTable());
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, e);
        }
        return localItem;
    }

}
