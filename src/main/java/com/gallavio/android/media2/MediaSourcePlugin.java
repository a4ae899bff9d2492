/*
 * Provides a media source plugin on top of an SQL source. It lazily creates its metadata store and
 * thumbnail cache, puts its data, thumbnails and temp directories under the app cache directory,
 * and builds the sync source, configuration and UI fragments the app asks for. setController wires
 * the plugin: it creates the scanner, attaches bus proxies to the item and metadata tables,
 * creates the directories, registers the blacklist handler and opens both tables, so getScanner
 * returns null until it has run. resolveScale and resolveDefaultScale pick a thumbnail path from
 * the sync source and let the media-type plugin fill the ScaleInfo. reset empties the directories
 * and both tables.
 */
package com.gallavio.android.media2;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.android.source.SQLSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.source.FamilyPostingDecorator;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaChangeTracker;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.ScaleResolver;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.dropbox.DefaultOriginStoreRegistry;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadata2;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.scanner.ImportMode;
import com.gallavio.client.source.scanner.ScanExecutor;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.client.ui.view.ServiceListView;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.platform.sqlite.SqlTable;
import com.gallavio.sapisync.SyncAnchor;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.LocalFile;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Size;
import com.gallavio.util.bus.BusRegistry;

import app.db.RefreshablePluginConfig;
import app.db.RefreshablePluginContentResolver;
import app.media.MediaTypePluginRegistry;
import app.messages.MessageResolver;
import app.di.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTime;

/**
 * Subclasses must supply getSourceName and may override createItemStore, getMaxItemSize,
 * getSourceFilter or getDefaultPath. As ScaleResolver it sizes thumbnails for its own rows, and as
 * ItemInfoFactory it builds their info tuples.
 */
public abstract class MediaSourcePlugin extends SQLSourcePlugin implements ScaleResolver, ItemInfoFactory {

    /**
     * Assigned in setController rather than in the constructor, so it is null before a controller
     * is set.
     */
    private MediaScanner scanner;

    /**
     * Built on the first getStore call; getItemTable and getMetadataTable both go through
     * getStore, so the first table access creates it.
     */
    private MediaMetadata2 store;

    /**
     * Built on first use with this plugin's origins; createSyncSource passes it into the sync
     * source.
     */
    private DefaultOriginStoreRegistry thumbnailCache;

    /**
     * Holds the handler that setController registers on the bus for BlackListedItemMessage.
     */
    private BlackListedItemMessageHandler blackListListener;

    public MediaSourcePlugin(int id, String name) {
        super(id, name);
    }

    @Override
    public String getTempPath() {
        // With cache dir /c, separator '/' and name photos, this gives /c/.tmp/photos.
        // initDataDirectories creates this directory and reset empties it.
        return ViewUtils.getCacheDirPath(getContext()) + LocalFile.getSeparator()+".tmp" + LocalFile.getSeparator() + getName();
    }

    /**
     * The folder a file browser opens at for this source: the platform default path, unless a
     * subclass names its own.
     */
    public String getDefaultPath() {
        return PlatformLocator.getFileSystem().getDefaultPath();
    }

    /**
     * Lazy getter. MediaSourceConfiguration.loadFromStorage also reaches the store through it when
     * the metadata version needs a schema upgrade.
     */
    public MediaMetadata2 getStore() {
        if (store == null) {
            store = createItemStore();
        }
        return store;
    }

    /**
     * Method meant to be overridden by subclasses to create
     * a custom {@link MediaMetadata2} instance.
     *
     * @return a metadata store
     */
    protected MediaMetadata2 createItemStore() {
        return new MediaMetadata2(getName());
    }

    protected DefaultOriginStoreRegistry getThumbnailCache() {
        if(thumbnailCache == null) {
            thumbnailCache = new DefaultOriginStoreRegistry(this, getOrigins());
        }
        return thumbnailCache;
    }

    /**
     * Per-source root under the cache directory, for example /c/photos; getThumbnailsPath adds
     * .thumbnails below it.
     */
    public String getDataPath() {
        return ViewUtils.getCacheDirPath(getContext())+ LocalFile.getSeparator()+getName();
    }

    public ImportMode getImportMode() {
        return getConfig().getImportMode();
    }

    /**
     * Both the item table and the metadata table come from the store. getItemIds, the query
     * methods and resolveScale read them, and reset empties them.
     */
    @Override
    public Table getItemTable() {
        return getStore().getTable3();
    }
    @Override
    public Table getMetadataTable() {
        return getStore().getExcludedTable();
    }

    public String getThumbnailsPath() {
        return getDataPath() + LocalFile.getSeparator() +".thumbnails";
    }

    public Vector<Uri> getThumbnailUris() {
        // Adds one Uri for each media type whose registry plugin carries a Uri as extra data.
        // Types whose extra data is null are skipped, so the result may be shorter than
        // getMediaTypes or empty.
        Vector<Uri> uris = new Vector<Uri>();
        for(String mediaType : getMediaTypes()) {
            Uri currentThumbnailUri = (Uri) MediaTypePluginRegistry.findPlugin(mediaType).getExtraData();
            if(currentThumbnailUri != null) {
                uris.add(currentThumbnailUri);
            }
        }
        return uris;
    }

    @Override
    public String[] getProjection() {
        // These names are the keys of getColumnMap, where _id is aliased from the table's id
        // column, the column name Android cursor adapters expect.
        return new String[] {"_id", "media_type"};
    }

    @Override
    public Map<String, String> getColumnMap() {
        HashMap<String, String> columnMap = new HashMap<String, String>();
        columnMap.put("_id", "id AS _id");
        columnMap.put("media_type", "media_type");
        return columnMap;
    }

    @Override
    public ScanExecutor getScanner() {
        return scanner;
    }

    /**
     * Creates the thumbnails and temp directories when they are absent. Any exception is only
     * logged, so callers carry on even if the directories are missing; setController calls this on
     * every controller change.
     */
    public void initDataDirectories() {
        AppLogger.trace("MediaSourcePlugin", () -> "initPrivateDataDirectory");
        try {
            LocalFile dataDirectory = new LocalFile(getThumbnailsPath());
            if(!dataDirectory.exists()){
                AppLogger.info("MediaSourcePlugin", () -> "Creating data directory " + dataDirectory.getPath());
                dataDirectory.mkdirs();
            }
            LocalFile tempDirectory = new LocalFile(getTempPath());
            if(!tempDirectory.exists()){
                AppLogger.info("MediaSourcePlugin", () -> "Creating temp directory " + tempDirectory.getPath());
                tempDirectory.mkdirs();
            }
        } catch (Exception e) {
            AppLogger.error("MediaSourcePlugin", () -> "Cannot create data or temp directory, will retry later", e);
        }
    }

    @Override
    protected RefreshablePluginConfig createConfiguration(SourceConfig config) {
        // loadFromStorage runs first and may upgrade the store schema there. The value from
        // getMaxItemSize is applied after loading, so it replaces whatever was loaded for that
        // setting.
        MediaSourceConfiguration ssc = new MediaSourceConfiguration(this, customization, configuration);
        ssc.loadFromStorage(config);
        ssc.setMaxItemSize(getMaxItemSize());
        return ssc;
    }

    /**
     * Subclasses can use this method to set a custom value.
     * Default implementation is 0.
     * @return the maximum item size
     */
    protected long getMaxItemSize() {
        return 0L;
    }

    @Override
    protected SourceConfig createSourceConfig() {
        // Each call builds a new config with batch size 200, no encoding and a fresh SyncAnchor.
        SourceConfig sc = new SourceConfig(getName(), "application/*", getName());
        sc.setEncoding("none");
        sc.setBatchSize(200);
        sc.setSyncAnchor(new SyncAnchor());
        return sc;
    }

    @Override
    protected SyncSource createSyncSource(SourceConfig config) {
        // The tracker watches the item and metadata tables. The sync source receives the
        // thumbnails and temp paths, media types, filter, store and thumbnail cache, so this call
        // creates the store and cache if they don't exist yet.
        MediaChangeTracker tracker = new MediaChangeTracker(getItemTable(), getMetadataTable());
        return new GallavioMediaSyncSource(config, tracker, getThumbnailsPath(), getTempPath(), getMediaTypes(),
                getSourceFilter(), getStore(), getStorageHelper(), getThumbnailCache(),
                ServiceFactory.createLocalItemUpdater(getContext(), this), PlatformLocator.getPlatformServices(), controller);
    }

    @Override
    public SelectionView createLabelsView() {
        // Both fragments find this plugin only through its id in the arguments bundle; the labels
        // view is limited to the DEFAULT and SHARED origins.
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{
                Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        LabelsFragment labelsFragment = new LabelsFragment();
        labelsFragment.setArguments(args);
        return labelsFragment;
    }

    @Override
    public ServiceListView createConfigView() {
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());

        SourceSelectionFragment sourceSelectionFragment = new SourceSelectionFragment();
        sourceSelectionFragment.setArguments(args);

        return sourceSelectionFragment;
    }

    @Override
    public HashMap<String,Long> getItemIds() {
        // Maps each item's guid to its row id. Rows with a null guid are skipped, and a later
        // duplicate guid overwrites the earlier entry. On IOException the map keeps whatever was
        // read before the failure, and the cursor is closed in finally.
        HashMap<String,Long> ids = new HashMap<String,Long>();
        Table table = getItemTable();

        RecordCursor results = null;
        try {
            table.open();
            RecordFilter filter = table.createQueryFilter();
            filter.setProjection(new String[] {"id", "guid"});
            results = table.query(filter);
            if(results != null) {
                StorageRecord it;
                while(results.hasMoreElements()) {
                    it = results.nextElement();
                    String guid = it.getString(it.getFieldIndex("guid"));
                    if(guid != null) {
                        ids.put(guid, it.getLong(it.getFieldIndex("id")));
                    }
                }
            }
        } catch (IOException ex) {
            AppLogger.error("MediaSourcePlugin", () ->"Cannot retrieve item id", ex);
        } finally {
            if (results != null) {
                results.close();
            }
        }

        return ids;
    }

    @Override
    public ScaleInfo resolveScale(StorageRecord item, boolean outgoing,
                                  ScaleInfo info) {

        // The key is the row id, with '_excluded' appended for incoming items: id 42 gives '42'
        // when outgoing and '42_excluded' otherwise. The sync source turns the key into the
        // small-thumbnail path.
        long id = item.getLong(item.getFieldIndex("id"));
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(id);
        if (!outgoing) {
            keyBuilder.append("_excluded");
        }
        // Casts the sync source to GallavioMediaSyncSource, which createSyncSource always builds.
        String thumbnailsPath = ((GallavioMediaSyncSource) getSyncConfig()).getLuidSmallThumb(keyBuilder
                .toString());
        // Target width and height handed to the media-type plugin through fillItemDetails.
        Size thumbnailSize = controller.getPlatformHelper().getPrivateStorage();
        info.setName(thumbnailsPath);
        fillItemDetails(item, info, thumbnailsPath, thumbnailSize);
        return info;
    }

    protected ScaleInfo fillItemDetails(StorageRecord item, ScaleInfo info, String thumbnailPath, Size thumbnailSize) {
        String type = item.getStringValue(item.getFieldIndex("media_type"));

        boolean success = false;
        // From API level 29 the item is reached through its content uri instead of its file path
        if(Build.VERSION.SDK_INT < 29) {
            String dataPath = MediaMetadataUtils.getItemPath(item);
            success = addPathItem(type, dataPath, thumbnailSize.getWidth(), thumbnailSize.getHeight(), info);
        } else {
            String itemUri = item.getString(item.getFieldIndex("item_uri"));
            Uri uri = Uri.parse(itemUri);
            success = addUriItem(type, uri, thumbnailSize.getWidth(), thumbnailSize.getHeight(), info);
        }
        if (success) {
            info.setName("file://" + thumbnailPath);
        }
        return info;
    }

    public abstract String getSourceName();

    protected boolean addPathItem(String mediaType, String dataPath, int width, int height, ScaleInfo info) {
        // The plugin registered for the media type decides whether the file at the path can be
        // rendered at width×height, and records its details in info.
        MediaStore2 mp = PlatformLocator.getMediaProvider();
        return MediaTypePluginRegistry.findPlugin(mediaType).supportsUpload(mp, dataPath,
                width, height, info, getContext());
    }

    @Override
    public ScaleInfo resolveDefaultScale(StorageRecord item, boolean outgoing,
                                         ScaleInfo info) {
        // Uses the same key scheme as resolveScale, but takes the path from the sync source's
        // previewPath and the size from getStorage instead of getPrivateStorage.
        long id = item.getLong(item.getFieldIndex("id"));
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(id);
        if (!outgoing) {
            keyBuilder.append("_excluded");
        }
        String thumbnailsPath = ((GallavioMediaSyncSource) getSyncConfig())
                .previewPath(keyBuilder.toString());
        Size thumbnailSize = controller.getPlatformHelper().getStorage();
        info.setName(thumbnailsPath);
        fillItemDetails(item, info, thumbnailsPath, thumbnailSize);
        return info;
    }

    protected boolean addUriItem(String type, Uri itemUri, int width, int height, ScaleInfo info) {
        // The URI counterpart of addPathItem, used from API level 29: the media-type plugin reads
        // the item through its content uri.
        MediaStore2 mp = PlatformLocator.getMediaProvider();
        return MediaTypePluginRegistry.findPlugin(type).canProcessUri(mp, itemUri, width, height, info);
    }


    /**
     * Load the ids of the items of the other users, with the defined label as filter.
     */
    public CursorUtils queryOtherUsersItems(long labelID) {
        // Builds the WHERE clause by string formatting. It has an owner clause compared against
        // the stored profile user id and a guid IN subquery on the item-labels table. For label 7
        // the subquery reads SELECT L.item_guid FROM L WHERE L.label_id = 7, where L is the
        // item-labels table name. Any exception is logged and null is returned.
        AppLogger.debug("MediaSourcePlugin", ()-> "Get items of other users for label "+labelID+" and source "+getName());
        String userName = new ProfileHelper(controller).getStoredProfile().getUserId();

        String[] projection = new String[1];
        projection[0] =  "id";

        SqlTable mainTable = null;

        try {
            mainTable = (SqlTable)getItemTable();
            mainTable.open();
            SqlTable itemLabels = (SqlTable) controller.getLabels().getItemLabelsTable();
            itemLabels.open();
            //SELECT main_table.id FROM main_table WHERE
            String selection =
                    //Clause to select only items from other users
                    "("+ String.format("%s.%s",mainTable.getName(),
                            "owner") + " <> NULL "+
                            " OR " + String.format("%s.%s",mainTable.getName(),
                            "owner")+ String.format(" <> \"%s\") ",userName)+
                            //Clause to select only the items with the specified label
                            " AND "+String.format("%s.%s",mainTable.getName(),"guid")
                            +" IN (" +
                            "SELECT "+ String.format("%s.%s",itemLabels.getName(), "item_guid")
                            + " FROM "+ String.format(" %s ", itemLabels.getName()) +
                            " WHERE " + String.format("%s.%s",itemLabels.getName(), "label_id") + String.format(" = %s) ", labelID);

            Cursor cursor = mainTable.query(
                    new String[]{mainTable.getName()+".id"},
                    null,
                    selection,
                    null,
                    mainTable.getName(),
                    null, null,
                    null,
                    null,
                    true);
            // Only the id column is selected, so the schema is narrowed to id to match the cursor.
            return new CursorUtils(cursor, mainTable.getSchema().select(projection));

        } catch (Exception e) {
            AppLogger.error("MediaSourcePlugin", () ->"Error querying the DB to get the items of the other users for a specific label", e);
            return null;
        }
    }

    /**
     * Returns true if the directory already exists or mkdirs succeeds, and false only when
     * creation fails.
     */
    protected boolean ensureDirectory(File dir) {
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    @Override
    public boolean isEnabled() {
        // Returns true here, so MediaSourceConfiguration.loadFromStorage runs its metadata version
        // check for every plugin that keeps this implementation.
        return true;
    }


    /**
     * Load the items that are around the passed date, without any label filter.
     */
    @Override
    public CursorUtils queryByDate(DateTime dateTime) {
        // Selects rows owned by the stored user or with no owner whose creation_date lies strictly
        // within one day (86400000 ms) either side of the given time, nearest first. For
        // 1000000000 the window is 913600000 < creation_date < 1086400000. If open or query
        // throws, the returned wrapper holds a null cursor.
        AppLogger.debug("MediaSourcePlugin", ()-> "Loading items with creation date around same day: "+dateTime.getMillis());
        String userName = new ProfileHelper(controller).getStoredProfile().getUserId();

        SqlTable mainTable = (SqlTable)getItemTable();
        String table = mainTable.getName();
        Cursor cursor = null;
        String selection = "("+ String.format("%s.%s",table, "owner") + " IS NULL " +
                " OR " + String.format("%s.%s",table, "owner") + String.format(" = \"%s\") ", userName) +
                " AND " + String.format("%s.%s", table, "creation_date") + " > " + (dateTime.getMillis()-86400000L)
                + " AND " + String.format("%s.%s",table,"creation_date") + " < "+(dateTime.getMillis()+86400000L);
        // closest to the given date first
        String order = String.format(" abs(%s.%s -"+dateTime.getMillis()+") ASC", table, "creation_date");
        try {
            mainTable.open();
            cursor = mainTable.query(
                    null,
                    null,
                    selection,
                    null,
                    table,
                    null, null,
                    order,
                    null,
                    true);

        } catch (Exception e) {
            AppLogger.error("MediaSourcePlugin", () ->"Failed to attach table", e);
        }
        return new CursorUtils(cursor,mainTable.getSchema());
    }

    /**
     * Load the labels for the media source.
     */
    @Override
    public CursorUtils queryItemsSorted(String[] origins, LinkedHashMap<String, Boolean> sortFields,
                                   String queryText, boolean defaultLabelsToBeSorted, long labelToExclude) {
        // Queries the labels table together with the item-labels table, both named in the table
        // argument. The WHERE clause comes from Labels.buildItemLabelsWhere, using the origins,
        // this plugin's path, the default-label flag and the excluded label. The order comes from
        // sortFields through Labels.buildOrderBy.
        AppLogger.debug("MediaSourcePlugin", ()-> "Loading labels for source "+getName());
        Labels labels = controller.getLabels();

        SqlTable labelsTable = (SqlTable)labels.getLabelsTable();
        SqlTable itemLabels = (SqlTable) labels.getItemLabelsTable();


        String table = labelsTable.getName();
        String selection = labels.buildItemLabelsWhere(origins, getPath(), defaultLabelsToBeSorted, labelToExclude);
        Cursor cursor = null;

        try {
            labelsTable.open();
            itemLabels.open();

            cursor = labelsTable.query(
                    null,
                    null,
                    selection,
                    null,
                    table + ", " + itemLabels.getName(),
                    itemLabels.getName() +".label_id",
                    null,
                    Labels.buildOrderBy(table, sortFields),
                    queryText,
                    true);
            // Moves the cursor to its first row before returning. If anything before this throws,
            // the wrapper gets a null cursor.
            cursor.moveToFirst();
        } catch (Exception e) {
            AppLogger.error("MediaSourcePlugin", () ->"Failed to attach table", e);
        }
        return new CursorUtils(cursor, labelsTable.getSchema());
    }

    @Override
    public String getFirstPath() {
        // Returns the first media type string rather than a filesystem path, or null when the
        // types are null or empty.
        if(getMediaTypes() == null || getMediaTypes().isEmpty()) {
            return null;
        }
        return getMediaTypes().firstElement();
    }

    @Override
    public PreviewDownloader createSyncHandler(StorageRecord item) {
        // Builds a preview downloader for the item through the sync source that createSyncSource
        // created.
        return ((GallavioMediaSyncSource)getSyncConfig()).createPreviewDownloader(item);
    }

    @Override
    public TableListener getContentResolver() {
        // Returns a new resolver on every call.
        return new RefreshablePluginContentResolver(this, controller, getContext());
    }

    @Override
    public ItemInfoFactory createAdapter(StorageRecord item) {
        // The item argument is not used; every call wraps this plugin with a fresh
        // FamilyItemsMetadata.
        return new FamilyPostingDecorator(this, new FamilyItemsMetadata());
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord item, String name, MessageResolver itemContext) {
        return FileTupleBuilder.buildFullTuples(item, itemContext, name);
    }

    /**
     * Creates every directory of the given path and empties the last one.
     *
     * @param path
     */
    private void resetDirectory(String path) {
        try {
            // Walks the path one separator-delimited segment at a time and creates each missing
            // prefix. Only the final directory, if it already existed, has its entries deleted; a
            // newly created final directory is left as is. A failed single-file delete is logged
            // and the loop goes on, while any other exception ends the reset with a log entry.
            String[] pieces = StringUtils.splitByChars(path,"" + LocalFile.getSeparator());
            StringBuilder currentPath = new StringBuilder();
            for (int i = 0; i < pieces.length; ++i) {
                String piece = pieces[i];
                if (currentPath.length() > 0) {
                    currentPath.append(LocalFile.getSeparator());
                }
                currentPath.append(piece);
                String current = currentPath.toString();
                if(current.length() <= 1) {
                    continue; // skip plain separator path '/'
                }
                LocalFile lf = new LocalFile(current);
                if (!lf.exists()) {
                    lf.mkdirs();
                } else if(i == pieces.length-1) {
                    Enumeration en = lf.list(false);
                    while (en.hasMoreElements()){
                        String fileName = (String) en.nextElement();
                        LocalFile lfToDelete = new LocalFile(current + LocalFile.getSeparator() + fileName);
                        try{
                            lfToDelete.delete();
                            lfToDelete.close();
                        }catch (Exception ex){
                            AppLogger.error("MediaSourcePlugin", () ->"Cannot remove file ", ex);
                        }
                    }
                }
                lf.close();
            }
        } catch (Exception ex) {
            AppLogger.error("MediaSourcePlugin", () -> "Cannot reset directory: " + path, ex);
        }
    }

    /**
     * The table is opened before reset. An IOException is logged rather than thrown, so reset()
     * goes on to its next step.
     */
    private void resetTable(Table table) {
        try {
            table.open();
            table.reset();
        } catch (IOException ex) {
            AppLogger.error("MediaSourcePlugin", () -> "Cannot reset table: " + table.getName(), ex);
        }
    }

    protected String getDirectoryPath(File dir) {
        // Returns null for a null dir or when the directory can't be created; otherwise it returns
        // its path, creating the directory if needed.
        if (dir != null && ensureDirectory(dir)) {
            return dir.getPath();
        }
        return null;
    }

    /**
     * Filter to be used in the sync operation.
     *
     * @return the filter, null by default
     */
    public String getSourceFilter() {
        return null;
    }

    @Override
    public void setController(Controller controller) {
        // Runs after super.setController, so the controller field is set before it is used. The
        // first table access here creates the store, and the listeners are attached before the
        // tables are opened.
        super.setController(controller);
        scanner = new MediaScanner(this, controller, getContext());
        Table itemTable = getItemTable();
        Table metadataTable = getMetadataTable();
        itemTable.registerListener(new MetadataBusProxy(this, itemTable));
        metadataTable.addListener(new MetadataBusProxy(this, metadataTable));
        initDataDirectories();
        // Register the listener for BlackListed items AND initialize the metadata tables
        blackListListener = new BlackListedItemMessageHandler(this, controller);
        // Every setController call creates a new handler and registers it on the bus.
        BusRegistry.register(BlackListedItemMessage.class, blackListListener);
        try {
            // A failure to open either table is logged, and setController still returns normally.
            itemTable.open();
            metadataTable.open();
        } catch (Exception ex) {
            AppLogger.error("MediaSourcePlugin", () -> "Failed to create metadata tables", ex);
        }
    }

    @Override
    public void reset() {
        // Superclass state is reset first, then the thumbnails and temp directories are emptied
        // and both tables reset. resetDirectory catches any exception and resetTable catches
        // IOException, so a failure in one step doesn't skip the later ones.
        super.reset();
        resetDirectory(getThumbnailsPath());
        resetDirectory(getTempPath());
        resetTable(getItemTable());
        resetTable(getMetadataTable());
    }

    @Override
    public LifecycleScreen getViewFactory() {
        return null;
    }
}
