/*
 * Declares what each sync source exposes to the rest of the app: its id, its persisted
 * RefreshablePluginConfig, its tables, views, data-source factories, scanner and content resolver.
 * SourceRegistry keys sources by getId, filters them on getConfig().isEnabled() and isAvailable(),
 * and orders them by getPriority. Three methods have defaults: getItemPlayer forwards to
 * getPlayer, and getProjection and getParams return null.
 */
package app.db;

import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.source.ItemKeyResolver;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.scanner.ScanExecutor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sync.SyncSource;

import java.util.Map;
import java.util.Vector;

/**
 * interface for a single sync source.
 */
public interface SourceContext {

    /**
     * This id is also the suffix of every key RefreshablePluginConfig stores for the source, so it
     * must stay the same across runs.
     */
    int getId();

    RefreshablePluginConfig getConfig();

    LifecycleScreen getGridView();

    String[] getFilters();

    boolean isDirty();

    MediaDataSource createViewSource(Table orderedTable);

    MediaDataSource createOrderedSource(Table orderedTable, ThumbnailsGridViewController.ViewOrder viewOrder);

    boolean isReadOnly();

    ItemKeyResolver getFamilySource();

    /**
     * SourceRegistry's sorted enumerations return lower values first.
     */
    int getPriority();

    int getSpan(int position);

    boolean isVisible();

    Vector<String> getOrigins();

    LifecycleScreen getThumbnailsView();

    Map<String, String> getProperties();

    String getAccountKey();

    ThumbnailsGridView.LayoutType getLayoutType();

    boolean isAvailable();

    boolean isActive();

    boolean isEnabled();

    ItemInfoFactory createAdapter(StorageRecord item);

    MediaDataSource createSource(Table orderedTable);

    boolean isRunning();

    PreviewDownloader createSyncHandler(StorageRecord record);

    Table getDataTable();

    String getTitle();

    String getName();

    SelectionView getView();

    ItemPlayer getPlayer();

    default ItemPlayer getItemPlayer() {
        return getPlayer();
    }

    /**
     * The columns the source's items are queried with; null queries every column.
     */
    default String[] getProjection() {
        return null;
    }

    /**
     * The extra parameters of the source's item queries; null when it has none.
     */
    default Map getParams() {
        return null;
    }

    ScanExecutor getScanner();

    String getPath();

    TableListener getContentResolver();

    ItemRetriever getSapiSyncSource();

    /**
     * This is the table RefreshablePluginContentResolver queries in onReset and updates one record
     * at a time.
     */
    Table getTable();

    /**
     * RefreshablePluginConfig.saveSourceConfig serializes this object's config, and writes nothing
     * when this returns null.
     */
    SyncSource getSyncConfig();
}
