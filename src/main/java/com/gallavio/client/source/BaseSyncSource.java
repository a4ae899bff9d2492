/*
 * Base for sources that plug a synced content store into the client: a subclass supplies one
 * SourceConfig, from which initialize builds the persisted plugin config and the SyncSource, and
 * this class answers the SourceContext queries from those objects. initialize must run first,
 * since it captures the controller's services, computes the priority and creates the item player;
 * until then those values are unset. Most capability checks and query methods return neutral
 * defaults (false, null, empty cursors) for subclasses to override, with hasItemsFor and
 * queryItems both funnelling into queryItemsSorted.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmptyCursor;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.scanner.ScanExecutor;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.view.ServiceListView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;

import app.db.RefreshablePluginConfig;
import app.db.SourceContext;

import app.messages.MessageResolver;

import org.joda.time.DateTime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public abstract class BaseSyncSource implements SourceContext {

    private String sourceName;
    private int sourceId;
    private SyncSource syncSource;
    private RefreshablePluginConfig syncHandle;
    private String sourceType;
    private int customIndex;
    private ItemPlayer itemPlayer;
    protected Controller controller;
    protected MessageResolver storage;
    protected Customization customization;
    protected Configuration configuration;

    public BaseSyncSource(int id, String name){
        this.sourceId = id;
        this.sourceName = name;
    }

    protected ItemPlayer createItemPlayer(){
        return new NoItemPlayer(this,configuration);
    }

    public Collection<ExtensionsFilter> getExtensionsFilters(){
        return Collections.emptyList();
    }

    protected FolderSourceStore getStorageHelper(){
        return new FolderSourceStore();
    }

    public boolean hasSyncSource(){
        return syncSource != null;
    }

    /**
     * Clears the sync anchor of the sync source when both exist, then writes status 128 into the
     * plugin config and saves it; before initialize both objects are null and nothing happens.
     */
    public void shutdown(){
        SyncSource sc = this.getSyncConfig();
        if(sc != null){
            SyncAnchor a = sc.getSyncAnchor();
            if(a != null){
                a.reset();
            }
        }

        RefreshablePluginConfig src = this.getConfig();
        if(src != null){
            src.setSourceStatus(128);
            src.save();
        }
    }

    public void initialize(Controller controller) {
        
        this.controller = controller;
        this.storage = controller.getCoreServices();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        configuration.getPlatformInfo();
        // The type that labels and their texts are keyed by ("gallery", "docs", "music"), not its displayed name.
        sourceType = getAccountKey();
        customIndex = findSourceIndex(getName(),customization);

        // The handle and the sync source are built from the same config instance, and
        // createSyncConfig is called once per initialize.
        SourceConfig sc = createSyncConfig();
        syncHandle = createSyncHandle(sc);
        syncSource = createSyncSource(sc);

        // Created last because the default NoItemPlayer takes the configuration field captured
        // above.
        itemPlayer = createItemPlayer();
    }

    @Override
    public String getName(){
        return  sourceName;
    }

    @Override
    public int getId(){
        return sourceId;
    }

    @Override
    public String getPath(){
        return sourceType;
    }

    @Override
    public ItemPlayer getPlayer(){
        return itemPlayer;
    }

    @Override
    public ItemRetriever getSapiSyncSource(){
        // Only media-backed sync sources have a remote retriever; each call builds a new
        // SapiClient from the Controller singleton's configuration, not from the configuration
        // field. Any other source yields null.
        if( syncSource instanceof MediaSource){
            return ((MediaSource) syncSource).toSyncItem(new SapiClient(Controller.getInstance().getConfiguration()));
        }
        return null;
    }

    @Override
    public int getPriority(){
        return customIndex;
    }

    @Override
    public ItemKeyResolver getFamilySource() {
        // The same MediaSource doubles as the resolver for thumbnail and preview paths; null
        // otherwise.
        if( syncSource instanceof MediaSource){
            return ((MediaSource) syncSource);
        }
        return null;
    }

    @Override
    public SyncSource getSyncConfig(){
        return syncSource;
    }

    @Override
    public MediaDataSource createSource(Table t){
        return createViewSource(t);
    }

    @Override
    public RefreshablePluginConfig getConfig(){
        return syncHandle;
    }

    /**
     * The location is ignored; the answer is the source-wide isRefreshable, false unless
     * overridden.
     */
    public boolean isRefreshAllowed(FileLocation fl){
        return isRefreshable();
    }

    @Override
    public int getSpan(int index){
        // Index 0 maps to 205 and 1 to 203; any other index throws IllegalArgumentException, so
        // callers may pass only these two.
        switch(index){
            case 0:{
                return 205;
            }
            case 1:{
                return 203;
            }
            default:{
                throw new IllegalArgumentException("Invalid refresh direction " + index);
            }
        }
    }

    @Override
    public MediaDataSource createOrderedSource(Table table, ThumbnailsGridViewController.ViewOrder order){
        return createViewSource(table);
    }


    public ThumbnailsGridView getView2(){
        return null;
    }

    public ServiceListView getView3(){
        return null;
    }
    protected abstract SourceConfig createSyncConfig();

    /**
     * Linear search for the name in the customization's source order; the result is its position,
     * or sources.length when absent, so unlisted sources rank after all listed ones. Example: with
     * order {a, b}, b gives 1 and c gives 2. With no order at all, the source id is used instead.
     */
    protected int findSourceIndex(String name, Customization customization){
        String[] sources = customization.getSourcesOrder();
        if(sources == null){
            return sourceId;
        }

        int i=0;
        while(i < sources.length && !sources[i].equals(name)){
            i++;
        }
        return i;
    }

    public RecordCursor queryByDate(DateTime d) {
        return new EmptyCursor();
    }

    /**
     * Wraps the single sort column and direction into an ordered map and asks for no limit (-1);
     * the showPictureInfo flag is passed as queryItemsSorted's where argument.
     */
    public RecordCursor queryItems(String[] row, String orderBy, boolean asc, String selection, boolean showPictureInfo){
        LinkedHashMap<String, Boolean> order = new LinkedHashMap<>();
        order.put(orderBy,asc);
        return queryItemsSorted(row, order, selection, showPictureInfo, -1);
    }

    public RecordCursor queryItemsSorted(String[] fields, LinkedHashMap<String, Boolean> keysAndDir, String selection, boolean where, long limit) {
        return new EmptyCursor();
    }
    /**
     * Asks for one column named after the origin, ordered by _id ascending with selection "1", and
     * only checks whether any row comes back; the cursor is closed before returning. With the base
     * queryItemsSorted the cursor is empty, so the result is false.
     */
    public boolean hasItemsFor(Labels.Origin origin){
        RecordCursor c = queryItems(new String[]{origin.toString()}, "_id", true, "1", false);
        boolean result = c.hasMoreElements();
        c.close();
        return  result;
    }
    public abstract LifecycleScreen getViewFactory();

    public abstract HashMap<String, Long> getNameToIdMap();
    public abstract String getItemType();
    public abstract Vector<String> getMediaTypes();

    public abstract boolean isReadOnly2();
    public abstract boolean isCacheable();
    public abstract boolean isOnlineOnly();
    public boolean isRefreshable() {
        return false;
    }
    public boolean isBackgroundSyncAllowed() {
        return false;
    }

    /**
     * Fixed to true here; the abstract isReadOnly2 is a separate flag that this method does not
     * consult.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public abstract MediaDataSource createViewSource(Table table);

    protected abstract RefreshablePluginConfig createSyncHandle(SourceConfig sc);
    protected abstract SyncSource createSyncSource(SourceConfig sc);

    @Override
    public abstract TableListener getContentResolver();

    @Override
    public Table getTable() {
        return null;
    }

    public boolean isHidden() {
        return false;
    }

    @Override
    public Table getDataTable() {
        return null;
    }

    public String[] getColumns() {
        return null;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isShareable() {
        return false;
    }

    public boolean isDeletable() {
        return false;
    }

    public LifecycleScreen getDetailsScreen() {
        return null;
    }

    public boolean isSearchable() {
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
