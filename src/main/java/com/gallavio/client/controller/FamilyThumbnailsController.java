/*
 * Base class for grid pages that show family thumbnails, taking the family plugin from the
 * controller's content store. Each bound thumbnail starts an asynchronous thumbnail lookup sized
 * to its view, and the caller gets a Disposable to cancel it. subscribeToBus and
 * unsubscribeFromBus are paired through the subscribed flag; metadata events go to a
 * PendingChangesUpdater that calls refresh. Opening an item builds a query through the subclass's
 * createActions and hands it to a Previewer.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.storage.Table;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.ThumbnailSize;
import com.gallavio.util.DisposableUtils;

import app.db.SourceContext;
import io.reactivex.disposables.Disposable;

/**
 * Controller that manages each page of the family thumbnails
 */
public abstract class FamilyThumbnailsController extends ThumbnailsGridViewController {

    protected FamilyPlugin family;
    /**
     * Holds the PendingChangesUpdater that receives bus events, created with the listener on the
     * first subscription.
     */
    protected PendingChangesUpdater thumbnailsProvider;
    protected MetadataChangeListener busListener;
    /**
     * Prevents registering the same listener twice while already subscribed.
     */
    protected boolean subscribed = false;

    public FamilyThumbnailsController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
        family = controller.getContentStore().getFamily();

        ThumbnailsProvider thumbnailsProvider =
                new ThumbnailsProvider(family.getSapiSyncSource(), family.getFamilySource(),
                        controller);
    }

    private ThumbnailSize getThumbSize(ThumbnailView thumbnailView) {
        // The requested thumbnail size is the view's own thumbnail width and height.
        return new ThumbnailSize(thumbnailView.getThumbWidth(), thumbnailView.getThumbHeight());
    }


    protected Table getTable(){
        return family.getItemsMetadata().getTable();
    }

    protected PendingChangesUpdater createInfoProvider(){
        // The updater calls this controller's refresh when pending metadata changes arrive.
        return new PendingChangesUpdater(this::refresh);
    }

    protected void subscribeToBus() {
        if (!subscribed) {
            // The listener and updater are created only once and are reused when the bus is
            // subscribed again after an unsubscribe.
            if (busListener == null) {
                busListener = new MetadataChangeListener(getTable(), family);
                thumbnailsProvider = createInfoProvider();
                busListener.setListener(thumbnailsProvider);
            }

            // Subscribe to metadata events
            BusRegistry.register(MetadataBusMessage.class, busListener);
            BusRegistry.register(MetadataMultipleOperationsBusMessage.class, busListener);
            subscribed = true;
        }
    }

    protected void unsubscribeFromBus() {
        // Unsubscribe to metadata events

        BusRegistry.unregister(MetadataBusMessage.class, busListener);
        BusRegistry.unregister(MetadataMultipleOperationsBusMessage.class, busListener);
        // Clearing the flag lets a later subscribeToBus register the kept listener again.
        subscribed = false;
    }


    @Override
    public Disposable bindThumbnail(final ThumbnailView thumbnailView, StorageRecord record, ThumbnailView.ThumbnailToken token) {
        // The superclass binding runs first; then a new provider is built for each call and its
        // result is bound when it arrives, with errors only logged.
        super.bindThumbnail(thumbnailView, record, token);
        return new ThumbnailsProvider(getThumbnailRenderer(), controller).getThumbnails(record, getThumbnailRenderer(), getThumbSize(thumbnailView))
                .subscribe(info -> bindThumbnailInfo(thumbnailView, token, info), DisposableUtils.LOG_ERROR);
    }

    @Override
    protected void openItem(Long itemId){
        Previewer previewer = new Previewer(family, controller);
        // The subclass supplies the query, which is narrowed by the current search filter and view
        // title and scoped to the item as its parent.
        SourceQuery action = createActions();
        action.withFilterAndGroup(getSearchFilter(), getViewTitle());
        action.withParentId(itemId);
        previewer.openItem(action, 4, view);
    }

    protected abstract SourceQuery createActions();

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public SourceContext getThumbnailRenderer() {
        return family;
    }

}
