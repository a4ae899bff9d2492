package com.gallavio.android.source;

import android.content.Context;

import com.gallavio.android.AppContextHolder;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.client.ui.view.ServiceListView;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;

import app.db.RefreshablePluginConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the content sources whose items are kept in SQL tables on the device (gallery, music,
 * files): an item table and a metadata table, a sync configuration built from the source's own
 * sync settings, and the screens the source offers. It maps what the sources provide onto the
 * source contract (SourceContext) that the rest of the application uses.
 */
public abstract class SQLSourcePlugin extends BaseSyncSource {

    public SQLSourcePlugin(int id, String name) {
        super(id, name);
    }

    /**
     * The application context; the sources keep their data under its cache directory.
     */
    protected Context getContext() {
        return AppContextHolder.INSTANCE.getContext();
    }

    /**
     * Builds the sync configuration, then sets up everything that needs the controller.
     */
    @Override
    public void initialize(Controller controller) {
        super.initialize(controller);
        setController(controller);
    }

    /**
     * Called once the controller is available; sources set up their scanner and tables here.
     */
    public void setController(Controller controller) {
    }

    /**
     * Clears the sync state of the source; sources also empty their tables and directories.
     */
    public void reset() {
        shutdown();
    }

    // ------------------------------------------------------------------------------------------
    // What each source provides
    // ------------------------------------------------------------------------------------------

    public abstract String getTempPath();

    /**
     * The table of the items of the source.
     */
    public abstract Table getItemTable();

    /**
     * The table of the items excluded from the source.
     */
    public abstract Table getMetadataTable();

    public abstract String[] getProjection();

    public abstract Map<String, String> getColumnMap();

    public abstract HashMap<String, Long> getItemIds();

    public abstract SelectionView createLabelsView();

    public abstract ServiceListView createConfigView();

    public abstract String getFirstPath();

    protected abstract SourceConfig createSourceConfig();

    protected abstract RefreshablePluginConfig createConfiguration(SourceConfig config);

    protected abstract SyncSource createSyncSource(SourceConfig config);

    /**
     * The screen listing all the items of the source.
     */
    @Override
    public LifecycleScreen getGridView() {
        return null;
    }

    /**
     * The artists page of the source, for the sources that have one.
     */
    @Override
    public LifecycleScreen getThumbnailsView() {
        return null;
    }

    /**
     * The screen to pick items of the device to upload into the source.
     */
    public LifecycleScreen createUploadScreen() {
        return null;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * The key of the source in message keys and label categories ("gallery", "docs", "music").
     */
    public abstract String getSourceName();

    @Override
    public String getAccountKey() {
        return getSourceName();
    }

    @Override
    public Vector<String> getOrigins() {
        return new Vector<String>();
    }

    public boolean supportsUpload() {
        return false;
    }

    public boolean supportsPreview() {
        return false;
    }

    public boolean supportsDownload() {
        return false;
    }

    public boolean supportsDelete() {
        return false;
    }

    public boolean supportsSharing() {
        return false;
    }

    public boolean supportsSorting() {
        return false;
    }

    public boolean supportsRefresh() {
        return false;
    }

    public boolean supportsLabels() {
        return false;
    }

    public boolean supportsSelection() {
        return false;
    }

    public boolean supportsPlayback() {
        return false;
    }

    public boolean isLocal() {
        return true;
    }

    public boolean needsStoragePermission() {
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // The source contract, from what the source provides
    // ------------------------------------------------------------------------------------------

    @Override
    protected SourceConfig createSyncConfig() {
        return createSourceConfig();
    }

    @Override
    protected RefreshablePluginConfig createSyncHandle(SourceConfig config) {
        return createConfiguration(config);
    }

    @Override
    public Table getTable() {
        return getItemTable();
    }

    @Override
    public Table getDataTable() {
        return getMetadataTable();
    }

    @Override
    public String[] getColumns() {
        return getProjection();
    }

    @Override
    public Map<String, String> getProperties() {
        return getColumnMap();
    }

    @Override
    public HashMap<String, Long> getNameToIdMap() {
        return getItemIds();
    }

    @Override
    public SelectionView getView() {
        return createLabelsView();
    }

    @Override
    public ServiceListView getView3() {
        return createConfigView();
    }

    @Override
    public String getItemType() {
        return getFirstPath();
    }

    @Override
    public String[] getFilters() {
        Vector<String> mediaTypes = getMediaTypes();
        return mediaTypes.toArray(new String[mediaTypes.size()]);
    }

    @Override
    public MediaDataSource createViewSource(Table table) {
        return null;
    }

    @Override
    public boolean isShareable() {
        return supportsSharing();
    }

    @Override
    public boolean isDeletable() {
        return supportsDelete();
    }

    /**
     * Read only by ItemLocation.isAvailable: the open-item screen shows its play control for the
     * items of a source that plays them.
     */
    @Override
    public boolean isRefreshable() {
        return supportsPlayback();
    }

    @Override
    public boolean isReadOnly2() {
        return !supportsUpload();
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isOnlineOnly() {
        return !isLocal();
    }

    /**
     * A source is available when the customization enables it.
     */
    @Override
    public boolean isAvailable() {
        return customization != null && customization.isEnabled(getId());
    }

    @Override
    public boolean isActive() {
        return getConfig() != null && getConfig().isEnabled();
    }

    @Override
    public boolean isVisible() {
        return isAvailable();
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * Dirty while the configuration of the source has changes not saved yet.
     */
    @Override
    public boolean isDirty() {
        return getConfig() != null && getConfig().isDirty();
    }
}
