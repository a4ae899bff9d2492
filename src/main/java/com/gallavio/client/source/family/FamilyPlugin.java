/*
 * Implements the SourceContext for the "family" source. The constructor builds four metadata
 * stores (family models, items, members and invites), a RefreshablePluginConfig and a
 * FamilySyncSource2. Later, initialize prepares the thumbnail and temp directories and registers a
 * MetadataBusProxy as an observer of the items table. Query views are FamilyQueryBuilder variants
 * over the items and members tables. Widgets are created by reflection from classes supplied
 * through the setters. updateFamilyData sends a FamilyModel into the model, invite and member
 * stores, or empties them when the family has no members. Many of the remaining SourceContext
 * methods return fixed values.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.ItemKeyResolver;
import com.gallavio.client.source.MetadataBusProxy;
import app.media.MediaTypePluginRegistry;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.scanner.ScanExecutor;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiSyncConfig;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;

import app.db.RefreshablePluginConfig;
import app.db.SourceContext;
import com.gallavio.client.source.media.ItemInfoFactory;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class FamilyPlugin implements SourceContext {

    /**
     * The four stores are created once and never replaced; reset and clearAll empty their tables
     * rather than swapping the objects.
     */
    private final FamilyModelMetadatas modelMetadatas;
    private final FamilyItemsMetadata itemsMetadata;
    private final FamilyMembers members;
    private final FamilyInvites invites;
    private final Configuration configuration;

    /**
     * Set through the three setters; while a class is still null, the matching getter throws
     * IllegalStateException from instantiateWidget.
     */
    private Class primaryWidgetClass;
    private Class secondaryWidgetClass;
    private Class tertiaryWidgetClass;
    private String sourceType;
    private final RefreshablePluginConfig pluginConfig;

    /**
     * Built once by createSyncSource, so it is always a FamilySyncSource2, which createSyncHandler
     * relies on when it casts.
     */
    private final com.gallavio.sync.
    SyncSource syncSource;

    public FamilyPlugin(Controller controller) {

        modelMetadatas = new FamilyModelMetadatas();
        itemsMetadata = new FamilyItemsMetadata();
        members = new FamilyMembers();
        invites = new FamilyInvites();

        this.configuration = controller.getConfiguration();

        // Must be assigned before createSyncSource runs on the next line, because createSyncSource
        // calls pluginConfig.loadFromStorage; swapping the two lines would throw a
        // NullPointerException.
        pluginConfig = new RefreshablePluginConfig(this, controller.getCustomization(),
                configuration, true);

        syncSource = createSyncSource(itemsMetadata, controller);

        // The type is the plugin name "family", not its displayed name.
        sourceType = getName();
        controller.getCoreServices();
    }


    /**
     * Checks if the thumbnails directory is still available. Thumbnails can
     * move between an SDCard and the application memory, while the metadata
     * keeps the old paths. If the media memory is available but the
     * thumbnails directory is missing, the local thumbnail paths in the
     * metadata are reset. Then the data and temp directories are created if
     * they do not exist yet.
     */
    private void checkDataDirectories() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("FamilyPlugin", "initPrivateDataDirectory");
        }

        // This first check catches Throwable, so a failure while inspecting the SD card or
        // resetting paths is only logged and the directory creation below still runs.
        try {
            String thumbnailDirectoryPath = getThumbnailsDirectory();
            LocalFile thumbnailDirectory = new LocalFile(thumbnailDirectoryPath);

            // The stale paths are reset only when the SD card is reported available and the
            // thumbnails directory is missing; with no SD card the metadata is left untouched.
            if (PlatformLocator.getFileSystem().isSdCardAvailable()) {
                // The media memory is available. Check if it changed
                if (!thumbnailDirectory.exists()) {
                    // Thumbnails path not found: means that the thumbnails could
                    // have been set on a memory (SDCard) that is not available
                    // anymore. Fix the media memory in the metadata

                    resetMetadataThumbnailsPath();
                }
            } else {
                if(AppLogger.isLoggable(1)) {
                    AppLogger.info("FamilyPlugin", "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            AppLogger.error("FamilyPlugin", "Cannot check metadata integrity", t);
        }

        try {
            // Do the actual creation of the directory if not yet there
            LocalFile thumbnailDirectory = new LocalFile(getThumbnailsDirectory());
            if(!thumbnailDirectory.exists()) {
                if(AppLogger.isLoggable(1)) {
                    AppLogger.info("FamilyPlugin", "Creating data directory " +
                            thumbnailDirectory.getPath());
                }
                thumbnailDirectory.mkdir();
            }

            // getTitle gives the temp directory; for a cache path C and separator "/" this is
            // "C/.tmp/family", which is not under the base directory "C/family".
            LocalFile tempDir = new LocalFile(getTitle());
            if(!tempDir.exists()) {
                if(AppLogger.isLoggable(1)) {
                    AppLogger.info("FamilyPlugin", "Creating temp directory " +
                            tempDir.getPath());
                }
                tempDir.mkdir();
            }
        } catch (SecurityException ioe) {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("FamilyPlugin", "Cannot create data or temp directory, " +
                        "will retry later", ioe);
            }
        }
    }

    /**
     * Creates the widget through the class's no-argument constructor. Any failure is logged; if
     * logging with the exception fails, a plain message is logged instead. A null class or failed
     * creation ends in IllegalStateException, so callers never receive null.
     */
    private LifecycleScreen instantiateWidget(Class clazz) {
        LifecycleScreen widget = null;

        if (clazz != null) {
            try {
                widget = (LifecycleScreen) clazz.newInstance();
            } catch (Exception e) {
                try {
                    AppLogger.error("FamilyPlugin", "Cannot create inputClass family widget", e);
                } catch (Exception ex) {
                    AppLogger.error("FamilyPlugin", "Cannot instantiate inputClass family widget");
                }
            }
        }
        if (widget == null) {
            throw new IllegalStateException("Cannot create inputClass family widget");
        }
        return widget;
    }

    /**
     * Returns the temporary data directory for the plugin.
     */
    @Override
    public String getTitle() {
        // With a cache path C and separator "/", this builds "C/.tmp/family".
        StringBuffer directory = new StringBuffer();

        directory.append(PlatformEnvironmentHolder.getCacheDirPath()).append(LocalFile.getSeparator());
        directory.append(".tmp").append(LocalFile.getSeparator());
        directory.append(getName());

        return directory.toString();
    }

    public LifecycleScreen getPrimaryWidget() {
        return instantiateWidget(primaryWidgetClass);
    }

    /**
     * Each call returns a new builder over the same items and members stores; the subclass decides
     * which items are selected.
     */
    public FamilyQueryBuilder getOrderedView() {
        return new MediaFileCondition(itemsMetadata, members);
    }

    public FamilyQueryBuilder getSecondaryView() {
        return new MediaNotFileCondition(itemsMetadata, members);
    }

    /**
     * The base builder adds no selection, so it covers every item row; resetMetadataThumbnailsPath
     * uses it for that reason.
     */
    public FamilyQueryBuilder getView2() {
        return new FamilyQueryBuilder(itemsMetadata, members);
    }

    public LifecycleScreen getSecondaryWidget() {
        return instantiateWidget(secondaryWidgetClass);
    }

    public LifecycleScreen getTertiaryWidget() {
        return instantiateWidget(tertiaryWidgetClass);
    }

    public FamilyInvites getItemSelection() {
        return invites;
    }

    public FamilyItemsMetadata getItemsMetadata() {
        return itemsMetadata;
    }

    public FamilyMembers getViewFactory() {
        return members;
    }

    public FamilyModelMetadatas getModelMetadatas() {
        return modelMetadatas;
    }

    protected String getBaseDirectory() {

        // With cache path C and separator "/", this returns "C/family"; the thumbnails directory
        // below becomes "C/family/.thumbnails".
        StringBuffer directory = new StringBuffer();

        directory.append(PlatformEnvironmentHolder.getCacheDirPath()).append(LocalFile.getSeparator());
        directory.append(getName());

        return directory.toString();
    }

    protected String getThumbnailsDirectory() {
        // Thumbnails are stored under a hidden directory
        return new StringBuffer(getBaseDirectory()).append(LocalFile.getSeparator())
                .append(".thumbnails").toString();
    }


    public void initialize() {

        // The directories are checked and created before the observer is attached, so any path
        // resets made during the check are written before the proxy observes the table.
        checkDataDirectories();

        Table table = getItemsMetadata().getTable();
        MetadataBusProxy proxy =
            new MetadataBusProxy(this, table);

        table.addObserver(proxy);
    }

    public boolean isReady() {
        // Readiness depends only on the stored plugin configuration, not on isEnabled below.
        RefreshablePluginConfig config = getConfig();

        return config.isEnabled();
    }

    public void reset() {

        // Clears the sync anchor and the last sync end time, so no state from earlier syncs
        // remains before the item table is emptied.
        getSyncConfig().getSyncAnchor().reset();

        RefreshablePluginConfig config = getConfig();
        config.setLastSyncEndTime(0L);

        itemsMetadata.resetTable();
        clearAll();
    }

    public void clearAll() {
        // Models and members are cleared with clearTable, while invites use resetTable; the items
        // table is left alone here and is reset only by reset.
        modelMetadatas.clearTable();
        members.clearTable();
        invites.resetTable();
    }


    /**
     * Resets the thumbnail and preview paths that point to local files.
     */
    protected void resetMetadataThumbnailsPath() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("FamilyPlugin", "resetMetadataThumbnailsPath");
        }
        Table table = itemsMetadata.getTable();

        RecordCursor recordSet = null;
        try {
            // The table is opened before the query; the finally block closes the cursor first,
            // then the table.
            table.open();
            recordSet = getView2().queryAll(
                    new String[] {"_id",
                            "thumbnail_path",
                            "preview_path" });

            while(recordSet.hasMoreElements()) {
                StorageRecord record = recordSet.nextElement();
                String thumbnailPathRaw = record.getString(record.getFieldIndex("thumbnail_path"));
                String previewPathRaw = record.getString(record.getFieldIndex("preview_path"));

                StorageRecord updatedRecord = null;
                if (thumbnailPathRaw != null && thumbnailPathRaw.startsWith("file://")) {
                    updatedRecord = table.getRecord((Long) record.getKey());
                    updatedRecord.setString(updatedRecord.getFieldIndex("thumbnail_path"), "");
                }
                if (previewPathRaw != null && previewPathRaw.startsWith("file://")) {
                    if (updatedRecord == null) {
                        updatedRecord = table.getRecord((Long) record.getKey());
                    }
                    updatedRecord.setString(updatedRecord.getFieldIndex("preview_path"), "");
                }
                if (updatedRecord != null) {
                    table.updateRecord(updatedRecord);
                }
            }
        } catch(Exception e) {
            // Any exception, including a null cursor from the query, stops the loop; rows already
            // updated stay updated.
            AppLogger.error("FamilyPlugin", "cannot reset metadata thumbnails path", e);
        } finally {
            try {
                if(recordSet != null) {
                    recordSet.close();
                }
            } catch (Exception e) {
            }
            try {
                table.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public ItemInfoFactory createAdapter(StorageRecord record) {
        // The media type plugin chosen for the record is wrapped together with the members store
        // returned by getViewFactory.
        ItemInfoFactory itemInfo = MediaTypePluginRegistry.findPluginForItem(record);
        return new FamilyItemActions(itemInfo, getViewFactory());
    }

    @Override
    public PreviewDownloader createSyncHandler(StorageRecord artifact) {
        // The cast holds because syncSource is always the FamilySyncSource2 built in
        // createSyncSource.
        return ((FamilySyncSource2)getSyncConfig()).createItemSource(artifact);
    }

    public void setTertiaryWidgetClass(Class widgetClass) {
        tertiaryWidgetClass = widgetClass;
    }

    @Override
    public Table getTable() {
        return getItemsMetadata().getTable();
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    public String getPath() {
        // sourceType is set from getName in the constructor, so this is "family".
        return sourceType;
    }

    @Override
    public ItemPlayer getPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    @Override
    public ItemRetriever getSapiSyncSource() {
        SyncSource source = this.syncSource;
        // Only a MediaSource can produce the item retriever; each call builds a new SapiClient
        // from the singleton controller's configuration. Otherwise null is returned.
        if (source instanceof MediaSource) {
            return ((MediaSource) source).toSyncItem(
                    new SapiClient(Controller.getInstance().getConfiguration()));
        }
        return null;
    }

    @Override
    public ItemKeyResolver getFamilySource() {
        SyncSource source = this.syncSource;
        if (source instanceof MediaSource) {
            return (MediaSource) source;
        }
        return null;
    }

    @Override
    public com.gallavio.sync.
    SyncSource getSyncConfig() {
        return syncSource;
    }

    @Override
    public LifecycleScreen getGridView() {
        // Any caller that asks this source for a grid view gets a RuntimeException.
        throw new RuntimeException("Unsupported method");
    }

    public void updateMembers(Vector<FamilyModel.FamilyMember> memberList) {
        members.saveMembers(memberList);
    }

    @Override
    public RefreshablePluginConfig getConfig() {
        return pluginConfig;
    }

    public void setSecondaryWidgetClass(Class widgetClass) {
        this.secondaryWidgetClass = widgetClass;
    }

    private SyncSource createSyncSource(FamilyItemsMetadata itemsMetadata, Controller controller) {
        // Source name, MIME type and remote URI are set first. loadFromStorage then runs on the
        // fully set-up config, so any stored values it writes replace these defaults before the
        // sync source is built.
        SourceConfig sourceConfig = new SourceConfig("family", "application/*", "family");
        sourceConfig.setEncoding("none");
        sourceConfig.setSyncMode(204);
        sourceConfig.setSyncAnchor(new com.gallavio.sapisync.SyncAnchor());
        sourceConfig.setExtraConfig(new SapiSyncConfig());
        pluginConfig.loadFromStorage(sourceConfig);
        // The sync source receives the thumbnails and temp directory paths computed by the same
        // helpers that checkDataDirectories creates.
        return new FamilySyncSource2(sourceConfig, itemsMetadata, getThumbnailsDirectory(),
                getTitle(), controller);
    }

    @Override
    public Vector<String> getOrigins() {
        Vector<String> names = new Vector<>(1);
        names.add("family");
        return names;
    }

    public void updateFamilyData(FamilyModel data) {
        // A family without members clears the models, members and invites, and the method returns
        // without touching the data. Otherwise the info, invites and members are saved in that
        // order; the items table is never changed here.
        if (data.hasNoMembers()) {
            clearAll();
            return;
        }
        updateFamily(data.getInfo());
        updateInvites(data.getInvites());
        updateMembers(data.getMembers());
    }

    public void updateFamily(FamilyModel.FamilyInfo family) {
        // saveModels takes a list, so the single family info is wrapped in a one-element Vector.
        Vector<FamilyModel.FamilyInfo> families = new Vector<>();
        families.add(family);
        modelMetadatas.saveModels(families);
    }

    public void updateInvites(Vector<FamilyModel.FamilyInvite> inviteList) {
        invites.setInvites(inviteList);
    }

    @Override
    public MediaDataSource createOrderedSource(Table table, ThumbnailsGridViewController.ViewOrder order) {
        // The requested order is ignored; the call delegates to createViewSource, which returns
        // null.
        return createViewSource(table);
    }

    public void setPrimaryWidgetClass(Class widgetClass) {
        primaryWidgetClass = widgetClass;
    }

    /**
     * From here on, these SourceContext methods return constant values.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public int getSpan(int value) {
        return 0;
    }

    @Override
    public MediaDataSource createViewSource(Table table) {
        return null;
    }

    @Override
    public MediaDataSource createSource(Table table) {
        return null;
    }

    @Override
    public String getName() {
        return "family";
    }

    @Override
    public TableListener getContentResolver() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getId() {
        return 1024;
    }

    @Override
    public SelectionView getView() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public Table getDataTable() {
        return null;
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String[] getFilters() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public String getAccountKey() {
        return null;
    }

    @Override
    public LifecycleScreen getThumbnailsView() {
        return null;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public Map<String, String> getProperties() {
        return null;
    }

    @Override
    public ScanExecutor getScanner() {
        return null;
    }
}
