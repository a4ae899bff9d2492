/*
 * Drives a thumbnail grid over one source. It turns filter changes, refresh requests and selection
 * actions into view states, runs cursor queries off the main thread, and reacts to bus messages
 * about metadata, folders, label membership, item-player status, service imports and refreshes.
 * Intents enter intentSubject, pass through filterTransformer and intentTransformer on an io
 * thread, and land in viewStateSubject; each state there that has a cursor runs refreshAll.
 * Filters live in a ViewFilterRegistry: each setter registers a filter, pushes a Loading intent,
 * then calls refresh to re-resolve the folder filter. Subclasses supply the queries, the filter
 * factory, the item id list and the work done for selected items, and release undoes what the
 * constructor registered.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.client.controller.actionbartitle.ActionBarTitleFactory;
import com.gallavio.client.controller.actionbartitle.ActionBarTitleProvider;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.filters.FilterFactory;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterRegistry;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.FoldersSource;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.ItemIdList;
import com.gallavio.client.storage.Table;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.FolderItemView;
import com.gallavio.client.ui.view.FolderBinder;
import com.gallavio.client.ui.view.FolderViewProvider;
import com.gallavio.client.ui.view.MediaGridView;
import com.gallavio.client.ui.view.PagerView;
import com.gallavio.client.ui.FileActionListener;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.ThumbnailSize;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.BusRegistry;

import app.folder.actions.FolderAction;
import app.viewstate.FullSourceViewState;
import app.viewstate.ViewState;
import app.db.SourceContext;
import app.share.ShareIntentBuilder;

import androidx.appcompat.view.ActionMode;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reports false from isMainThreadRequired for its own bus handling, while the nested
 * ItemPlayerStatusListener reports true.
 */
public abstract class FullSourceViewController extends ThumbnailsGridViewController implements FolderViewProvider, FolderBinder, BusSubscriber {

    private class ItemPlayerStatusListener implements BusSubscriber {
        /**
         * Requests a refresh when the item player reports a status change for this source
         *
         * @param msg
         */
        @Override
        public void onBusMessage(BusMessage msg) {
            if (msg instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                if (AppLogger.isLoggable(3)) {
                    AppLogger.trace(FullSourceViewController.class.getSimpleName(), "ItemPlayerStatusChangeMessage - Full source view got item player status change message");
                }

                ItemPlayer.ItemPlayerStatusChangeMessage message = (ItemPlayer.ItemPlayerStatusChangeMessage) msg;

                // The plugin is compared by reference, so a message about any other SourceContext
                // instance is ignored.
                if (dataSource == message.getRefreshablePlugin()) {
                    requestRefresh();
                }
            } else {
                if (AppLogger.isLoggable(3)) {
                    AppLogger.trace(FullSourceViewController.class.getSimpleName(), "ItemPlayerStatusChangeMessage - Full source view got message, but is not an item player status change message!");
                }
            }
        }

        @Override
        public boolean isMainThreadRequired() {
            return true;
        }
    }

    /**
     * listener for item player status change messages
     */
    private ItemPlayerStatusListener itemPlayerListener;
    /**
     * pending items ids tracker
     */
    private final Vector<Long> pendingIds = new Vector<Long>();

    /**
     * Only stored and returned through setActionMode and getActionMode; nothing in this class
     * starts or finishes it.
     */
    protected ActionMode currentTask = null;

    /**
     * List of unselectable items
     */
    private List<Long> unselectableIds = new ArrayList<Long>();

    protected MediaGridView gridView;
    protected SourceContext dataSource;

    /**
     * Each handler is built once from the same SourceContext or controller and used by one action:
     * moveHandler by doMoveSelected, labelHandler by deleteSelectedItems, shareHandler by
     * moveSelectedItems, deleteHandler by moveItems and getSelectionHandler.
     */
    private final AddToLabelHandler moveHandler;
    private final RemoveFromLabelHandler labelHandler;
    private final FamilyHubActionHandler shareHandler;
    private final SaveItemsHandler deleteHandler;

    /**
     * Lazily created by getCursor through createCursor and reused until resetCursor drops it;
     * release closes it. It is separate from the cursor carried in view states.
     */
    private Cursor cachedCursor;

    /**
     * Filters are looked up here by ViewFilter.ID; every filter getter and has/is check reads
     * through getFilterValue.
     */
    private ViewFilterRegistry viewFilters;
    private FilterFactory filterFactory;

    /**
     * Built last in the constructor from this controller and the strings; getEmptyMessage reuses
     * its title.
     */
    private final ActionBarTitleProvider titleProvider;

    public FullSourceViewController(final MediaGridView view, Controller controller) {
        super(view, controller);

        // gridView and dataSource are set first because the handlers, registerBusListeners
        // (through getTable) and the stream setup all read them.
        this.gridView = view;
        this.controller = controller;
        strings = this.controller.getCoreServices();
        customization = this.controller.getCustomization();

        dataSource = gridView.getSourceContext();
        moveHandler = new AddToLabelHandler(dataSource, controller);
        labelHandler = new RemoveFromLabelHandler(dataSource);
        shareHandler = new FamilyHubActionHandler(controller);
        deleteHandler = new SaveItemsHandler(dataSource, controller);

        // The controller's UI state becomes the messenger that next and
        // openServiceConnectionScreen use to show messages and screens.
        setMessenger(controller.getUiState());

        registerBusListeners();

        // createFilterFactory is abstract, so a subclass override runs here, before that
        // subclass's own constructor body and field initializers have run.
        viewFilters = new ViewFilterRegistry();
        filterFactory = createFilterFactory();

        // From here the intent pipeline is live: autoConnect(0) connects at once, the starting
        // Searching intent runs the first query on an io thread, and states reach viewStateSubject
        // on the main thread.
        createViewStateStream()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(viewStateSubject);

        // Each state that carries a cursor runs refreshAll, so paging and the action bar follow
        // every query result; states without a cursor are skipped.
        viewStateSubject.filter(state -> state.getItemsCursor() != null)
            .doOnNext(viewState -> refreshAll())
            .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);

        titleProvider = ActionBarTitleFactory.create(this, strings);
    }

    /**
     * Declared after the constructor but, as a field initializer, assigned before the constructor
     * body runs, so the subscriptions there find it. It keeps the latest state for getItemCount
     * and for late subscribers, and release completes it.
     */
    BehaviorSubject<FullSourceViewState> viewStateSubject = BehaviorSubject.create();

    /**
     * startWith puts a Searching intent ahead of anything from intentSubject, and
     * filterTransformer lets only that first Searching through. replay(1) with autoConnect(0)
     * connects immediately and replays the last state to a late subscriber.
     */
    private Observable<FullSourceViewState> createViewStateStream() {

        return intentSubject.observeOn(Schedulers.io())
            .startWith(new ViewState.Searching())
            .compose(RxLogUtils.logAllEvents("FSV-Intents"))
            .compose(filterTransformer)
            .compose(intentTransformer)
            .replay(1)
            .autoConnect(0);
    }

    /**
     * Every Initial, Loading and ItemsSelected intent enters here; as a PublishSubject it passes
     * on only intents pushed after the pipeline has subscribed.
     */
    private PublishSubject<ViewState> intentSubject = PublishSubject.create();

    /**
     * Used only by computeMetadataBlocking. When queryCursor returns null the Maybe completes
     * empty, so no state is posted. A cursor is posted to viewStateSubject as a separate
     * main-thread task, so the caller may get it before that state is delivered.
     */
    private Maybe<Cursor> computeCursorStream() {
        return Maybe.fromCallable(() -> queryCursor())
            .subscribeOn(Schedulers.io())
            .doOnSuccess(cursor -> {
                AndroidSchedulers.mainThread().scheduleDirect(() -> viewStateSubject.onNext(FullSourceViewState.fromCursor(cursor)));
            });
    }

    /**
     * Handles Initial and Searching intents. flatMap lets every query run to the end even when
     * intents overlap; each emits a loading state, then fromCursor, or empty when queryCursor
     * returns null. With no subscribeOn, the query runs on the io thread the pipeline already
     * observes on.
     */
    private ObservableTransformer<ViewState, FullSourceViewState> cursorTransformer = viewStates -> viewStates.flatMap(viewState ->
        Maybe.fromCallable(() -> queryCursor())
            .map(cursor -> FullSourceViewState.fromCursor(cursor))
            .switchIfEmpty(Single.just(FullSourceViewState.empty()))
            .toObservable()
            .startWith(FullSourceViewState.loading()));

    /**
     * Handles Loading intents, which every filter change pushes. switchMap drops a query still
     * running when the next Loading arrives; setFolder, for example, pushes two Loading intents
     * back to back, so the first query's result is lost if it has not finished. Each query starts
     * with a searching state.
     */
    private ObservableTransformer<ViewState, FullSourceViewState> switchTransformer = viewStates -> viewStates
        .switchMap(viewState ->
            Maybe.fromCallable(() -> queryCursor())
                .subscribeOn(Schedulers.io())
                .map(cursor -> FullSourceViewState.fromCursor(cursor))
                .switchIfEmpty(Single.just(FullSourceViewState.empty()))
                .toObservable()
                .startWith(FullSourceViewState.searching()));

    /**
     * ItemsSelected intents from emitSelectedIds become AddToRootFolder actions, and
     * createCompletable is subscribed on the main thread with the same id list.
     */
    private ObservableTransformer<ViewState.ItemsSelected, FullSourceViewState> createTransformer =
        viewStates -> viewStates.map(viewState -> new FolderAction.AddToRootFolder(viewState.getItemIds()))
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable(action -> createCompletable(action.getItemIds()))
            .toSingleDefault(FullSourceViewState.empty())
            .toObservable();

    /**
     * publish shares one upstream subscription among the four ofType branches, so each intent goes
     * by class to one transformer, and the results merge into one state stream. An intent of any
     * other ViewState class yields no state.
     */
    private ObservableTransformer<ViewState, FullSourceViewState> intentTransformer = viewStates -> viewStates.publish(shared -> {

        ArrayList<Observable<FullSourceViewState>> streams = new ArrayList<>();

        Observable<FullSourceViewState> cursorStream = shared.ofType(ViewState.Initial.class).compose(cursorTransformer);
        Observable<FullSourceViewState> searchStream = shared.ofType(ViewState.Searching.class).compose(cursorTransformer);
        Observable<FullSourceViewState> loadingStream = shared.ofType(ViewState.Loading.class).compose(switchTransformer);
        Observable<FullSourceViewState> itemsSelectedStream = shared.ofType(ViewState.ItemsSelected.class).compose(createTransformer);

        streams.add(cursorStream);
        streams.add(searchStream);
        streams.add(loadingStream);
        streams.add(itemsSelectedStream);

        return Observable.merge(streams);
    });

    // Only the first Searching intent passes, every other intent goes through
    private ObservableTransformer<ViewState, ViewState> filterTransformer = viewStates -> viewStates.publish(shared ->
        Observable.merge(shared.ofType(ViewState.Searching.class).take(1),
            shared.filter(action -> !(action instanceof ViewState.Searching))));

    /**
     * Created lazily by registerBusListeners and set to null by release together with their
     * PendingChangesUpdater subscribers, so a later registration builds fresh ones.
     */
    private MetadataChangeListener metadataListener;
    private FoldersBusListener foldersListener;
    private LabelMembershipListener labelMembershipListener;
    /**
     * Set when registration finishes and cleared by release; while it is set, repeated
     * registerBusListeners calls do nothing.
     */
    private boolean listenersRegistered = false;

    private PendingChangesUpdater metadataSubscriber;
    private PendingChangesUpdater foldersSubscriber;
    private PendingChangesUpdater labelSubscriber;

    /**
     * A snapshot of a folder's ancestor chain, taken when a folder filter is set, so
     * selectParentFolder can still find an ancestor after the folder has left the repository.
     */
    public class FolderTree {
        /**
         * Maps each folder id in the chain to the value read from its getRevision, which the
         * constructor and findParent treat as the parent id.
         */
        Map<Long, Long> parents = new HashMap<>();

        public FolderTree(FolderInfo f) {
            long id, parentId;

            // Walks upward until the repository has no folder for the next id. Every visited
            // folder is recorded, including the last one, whose parent could not be loaded; a null
            // starting folder leaves the map empty.
            while (f != null) {
                id = f.getId();
                parentId = f.getRevision();
                parents.put(id, parentId);

                f = getFolderRepository().getFolder(parentId);
            }
        }

        /**
         * Follows the recorded chain from folderId and returns the first ancestor that resolves
         * now, with -1 mapped to the root folder. Example: with parents {7→4, 4→-1}, findParent(7)
         * returns folder 4 if the repository still has it, otherwise moves on to -1 and returns
         * the root. An id not in the map gives null.
         */
        public FolderInfo findParent(long folderId) {
            while (parents.containsKey(folderId)) {
                folderId = parents.get(folderId);

                FolderInfo f = null;

                if (folderId == -1) {
                    f = FolderSourceStore.getRootFolder();
                } else {
                    f = getFolderRepository().getFolder(folderId);
                }

                if (f != null) {
                    return f;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return parents.toString();
        }
    }

    /**
     * Run on an io thread by the view-state pipeline and by computeCursorStream; returning null
     * yields an empty state rather than an error.
     */
    protected abstract Cursor queryCursor();

    /**
     * Called by getCursor for the grid's cached cursor, which is kept apart from the cursors
     * queryCursor puts into view states.
     */
    public abstract Cursor createCursor();

    /**
     * Returns the grid's container as a ScreenContext; shareSelectedItems and sendSelectedItems
     * build their share intents from it.
     */
    private ScreenContext getGridView() {
        return (ScreenContext) gridView.getContainer();
    }


    /**
     * Passed to ThumbnailsProvider.getThumbnails by bindThumbnail; being protected, it can be
     * overridden to return false.
     */
    protected boolean shouldShowThumbnails() {
        return true;
    }

    /**
     * Hands the ids to the SaveItemsHandler along with the grid's ScreenContext; the second
     * argument is true when the source is not available, and the last is always false.
     */
    protected void moveItems(Vector<Long> items) {
        ScreenContext screen = (ScreenContext) gridView.getContainer();
        deleteHandler.saveItemsQuick(items, !dataSource.isAvailable(), screen, false);
    }

    /**
     * A fresh copy, so later selection changes don't alter the list handed to intents or share
     * builders.
     */
    private List<Long> selectedIdList() {
        return new ArrayList<Long>(getSelectedIds());
    }


    /**
     * When a label filter is set and there are no items, moves the pager back
     */
    private void refreshTimeoutCheck() {
        if (hasLabelFilter() && getItemCount() == 0) {
            // The item count comes from the latest view state's cursor, and the pager step is
            // skipped when the grid is not inside a PagerView.
            if (gridView != null && gridView.getContainer() instanceof PagerView) {
                ((PagerView) gridView.getContainer()).onPrevious();
            }
        }
    }

    /**
     * When an artists filter is set and there are no items, moves the pager forward
     */
    private void showEmptyView() {
        // isServiceFilterActive tests the artists filter value, so this pages forward for an empty
        // artist view.
        if (isServiceFilterActive() && getItemCount() == 0) {
            if (gridView != null && gridView.getContainer() instanceof PagerView) {
                ((PagerView) gridView.getContainer()).onNext();
            }
        }
    }

    /**
     * Updates the toolbar buttons and applies the folder filter again
     */
    @Override
    public void refresh() {
        // Both steps run synchronously; applyFolderFilter may call setFolder or resetFolderFilter,
        // which call refresh again for the replacement folder.
        updateRefreshState();
        applyFolderFilter();
    }

    /**
     * Runs for each view state that has a cursor. showEmptyView and refreshTimeoutCheck read
     * getItemCount from the state just stored, so an empty result can page forward or back before
     * the action bar is updated.
     */
    private void refreshAll() {
        showEmptyView();
        refreshTimeoutCheck();
        updateActionBar();
    }

    /**
     * Initial intents go through cursorTransformer, so every request runs its own query even if
     * another is in flight; the bus listeners and several actions refresh through here.
     */
    private void requestRefresh() {
        intentSubject.onNext(new ViewState.Initial());
    }

    /**
     * Snapshots the selection into an ItemsSelected intent; createTransformer then hands the ids
     * to createCompletable on the main thread.
     */
    protected void emitSelectedIds() {
        Single.just(selectedIdList())
            .map(idList -> new ViewState.ItemsSelected(idList))
            .subscribe(intentSubject::onNext, DisposableUtils.LOG_ERROR);
    }

    protected void moveSelectedItems() {
        // With an empty selection nothing happens; otherwise a Vector copy of the ids goes to the
        // FamilyHubActionHandler with the source and the screen.
        if (getSelectedCount() > 0) {
            Vector<Long> temp = new Vector<Long>(getSelectedIds());
            shareHandler.postItemsToFamilyHub(temp, dataSource, (ScreenContext) gridView.getContainer());
        }
    }

    /**
     * Gives the grid the cached cursor, creating it if resetCursor dropped it, then updates the
     * action bar; with no grid only the action bar is updated.
     */
    public void updateGridView() {
        if (gridView != null) {
            gridView.setCursor(getCursor());
        }
        updateActionBar();
    }

    protected void doMoveSelected() {
        if (getSelectedCount() > 0) {
            Vector<Long> temp = new Vector<Long>(getSelectedIds());
            // The current label's id is passed when a label filter is set, otherwise -1L.
            moveHandler.addItemsToAlbumView(temp, (ScreenContext) gridView.getContainer(), hasLabelFilter() ? getLabelFilter().getId() : -1L);
        }
    }

    protected void requestRefreshAfterAction() {
        requestRefresh();
    }

    // Filters management

    public boolean isFolderFilterActive() {
        // Compares with the root folder by reference, so a filter holding the root instance counts
        // as inactive; isRootFolderFilter below uses equals and is false when no folder filter is
        // set.
        return getFolderFilter() != null && getFolderFilter() != FolderSourceStore.getRootFolder();
    }

    public boolean isRootFolderFilter() {
        return FolderSourceStore.getRootFolder().equals(getFolderFilter());
    }

    public boolean hasDateRangeFilter() {
        return getDateRangeFilter() != null;
    }

    public boolean hasLabelFilter() {
        // True for any label; isLabelFilterActive narrows this to labels of automatic origin,
        // isDefaultLabelFilterActive to the DEFAULT origin.
        return getLabelFilter() != null;
    }

    public boolean isLabelFilterActive() {
        Label label = getLabelFilter();
        return label != null && Labels.isAutomaticOrigin(label.getOrigin());
    }


    public boolean isFavoriteFilterActive() {
        // hasFilter is checked first so a missing value is never unboxed through the boolean cast;
        // every boolean flag check below follows this pattern.
        return hasFilter(ViewFilter.ID.FAVORITE) && (boolean) getFilterValue(ViewFilter.ID.FAVORITE);
    }

    public boolean isDefaultLabelFilterActive() {
        Label label = getLabelFilter();
        return label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString());
    }

    public boolean isLabelOrDefaultFilterActive() {
        return isDefaultLabelFilterActive() || isLabelFilterActive();
    }

    @Override
    public boolean hasSearchFilter() {
        // True when the base class has a text search or any listed filter is set; onBackPressed2
        // and openItem branch on it.
        return super.hasSearchFilter() || hasLabelFilter() || isFolderFilterActive() || hasServiceFilter() || hasExtensionsFilter() ||
            isFavoriteFilterActive() || isSharedFilterActive() || isServiceFilterActive() || hasMediaTypeFilter() ||
            isDefaultLabelFilterActive() || isLocalOnlyFilterActive() || isAlreadyUploadedFilterSet();
    }

    public boolean isServiceFilterActive() {
        return getArtistsFilter() != null;
    }

    public boolean isAlreadyUploadedFilterSet() {
        return hasFilter(ViewFilter.ID.ALREADY_UPLOADED) && (boolean) getFilterValue(ViewFilter.ID.ALREADY_UPLOADED);
    }

    public boolean isAlreadyUploadedFilterActive() {
        return hasFilter(ViewFilter.ID.ALREADY_UPLOADED) && (boolean) getFilterValue(ViewFilter.ID.ALREADY_UPLOADED);
    }

    public boolean hasExtensionsFilter() {
        return getExtensionsFilter() != null;
    }

    public boolean isLocalOnlyFilterSet() {
        return hasFilter(ViewFilter.ID.LOCAL_ONLY) && (boolean) getFilterValue(ViewFilter.ID.LOCAL_ONLY);
    }

    public boolean isLocalOnlyFilterActive() {
        return hasFilter(ViewFilter.ID.LOCAL_ONLY) && (boolean) getFilterValue(ViewFilter.ID.LOCAL_ONLY);
    }

    public boolean hasMediaTypeFilter() {
        return getMediaTypeFilter() != null;
    }

    public boolean hasServiceFilter() {
        return getServiceFilter() != null;
    }

    protected String getEmptyMessage() {
        return titleProvider.getTitle();
    }

    public void init() {
        // Sets the grid modes directly, which matches setRefreshEnabled(true) and
        // setAddButtonVisible(false), before the first refresh.
        gridView.setSelectionMode(true);
        gridView.setEditMode(false);
        refreshItems();
    }

    @Override
    protected void refreshItems() {
        // The Initial intent queries asynchronously, while the grid is handed the synchronously
        // created cached cursor at once.
        requestRefresh();
        if (gridView != null) {
            gridView.setCursor(getCursor());
        }

        updateActionBar();
    }

    @Deprecated
    protected void resetCursorLegacy() {
        computeMetadataBlocking();
    }

    @Deprecated
    public Cursor computeMetadataBlocking() {
        AppLogger.debug(FullSourceViewController.class.getSimpleName(), "blocking compute metadata");

        // Blocks the calling thread until queryCursor finishes on an io thread; returns null when
        // the query gives null.
        return computeCursorStream().blockingGet();
    }

    protected void deleteSelectedItems() {
        // Items are removed only from the current label; without a label filter or a selection
        // nothing happens.
        if (getSelectedCount() > 0 && hasLabelFilter()) {
            Vector<Long> temp = new Vector<Long>(getSelectedIds());
            labelHandler.removeItemsFromLabel(temp, getLabelFilter(), (ScreenContext) gridView.getContainer());
        }
    }

    public boolean isSharedFilterActive() {
        return hasFilter(ViewFilter.ID.SHARED) && (boolean) getFilterValue(ViewFilter.ID.SHARED);
    }

    @Override
    public SourceContext getThumbnailRenderer() {
        return dataSource;
    }

    public MediaDataSource createDataSource() {
        // Label and default-label views get a source without ordering; all other views are ordered
        // by the current view order.
        if (isLabelOrDefaultFilterActive()) {
            return dataSource.createSource(getTable());
        } else {
            return dataSource.createOrderedSource(getTable(), getViewOrder());
        }
    }

    protected void shareSelectedItems() {
        // Analytics are logged before the intent is built; the cast to Context throws if the
        // container is not one.
        logShareAnalytics(Event.SHARE);

        ShareIntentBuilder builder = ShareIntentBuilder.create((Context) getGridView(), controller);
        builder.withMediaIds(selectedIdList(), dataSource);
        builder.build();
    }

    protected void sendSelectedItems() {
        // Unlike shareSelectedItems, this uses content ids, takes the activity from the screen
        // context and logs no analytics.
        ShareIntentBuilder builder = ShareIntentBuilder.create(getGridView().getActivity2(), controller);
        builder.withContentIds(selectedIdList(), dataSource);
        builder.build();
    }

    public void showViewOrderDialog() {
        ScreenContext sc = (ScreenContext) gridView.getContainer();
        CharSequence[] choices = new CharSequence[]{
            strings.lookup("main_screen_view_order_by_date_taken"),
            strings.lookup("main_screen_view_order_by_date_modified")
        };

        int checked = 0;
        // With only two choices, DEFAULT and BY_CREATION_DATE both pre-check index 0 and every
        // other order index 1; BY_UPLOAD_DATE, for example, pre-checks 1.
        if (getViewOrder() == ThumbnailsGridViewController.ViewOrder.DEFAULT ||
            getViewOrder() == ThumbnailsGridViewController.ViewOrder.BY_CREATION_DATE) {
            // Attention: here checked must be the index of the item to be pre-checked
            checked = 0;
        } else {
            checked = 1;
        }

        // The chosen index reaches the callback untyped and is cast to int for onViewOrderChosen.
        PlatformLocator.getScheduler().showSingleChoiceDialog(sc, strings.lookup("main_screen_view_order_by_date"), choices, checked,
            strings.lookup("dialog_ok"), i -> onViewOrderChosen((int) i));
    }

    private void onViewOrderChosen(int index) {
        // Index 0 maps to BY_CREATION_DATE, 1 to BY_UPLOAD_DATE and anything else to DEFAULT;
        // confirming index 1 while BY_UPLOAD_DATE is shown keeps that order.
        setViewOrder(index != 0
            ? index != 1 ? ThumbnailsGridViewController.ViewOrder.DEFAULT
            : ThumbnailsGridViewController.ViewOrder.BY_UPLOAD_DATE
            : ThumbnailsGridViewController.ViewOrder.BY_CREATION_DATE);
        // The order applies only to the next query, so one is requested and the grid scrolled to
        // the top.
        requestRefresh();
        gridView.scrollToTop();
    }

    /**
     * Opens the item in the previewer, passing along the active filters
     *
     * @param itemId item selected to be opened
     */
    @Override
    protected void openItem(Long itemId) {
        // A null id is logged and dropped instead of reaching the previewer.
        if (itemId == null) {
            AppLogger.error(FullSourceViewController.class.getSimpleName(), () -> "Trying to open an item with null id");
            return;
        }

        Previewer previewer = new Previewer(dataSource, controller);

        ExtensionsFilter extensionsFilter = getExtensionsFilter();
        String extensions = extensionsFilter != null ? extensionsFilter.getExtensionsString() : null;

        // Each filter value is copied into the query helper, null for filters not set, together
        // with the text search, view title and the opened item's id.
        SourceQuery operationsHelper = createOperationsHelper();
        operationsHelper.withSource(getFolderFilter());
        operationsHelper.withLabel(getLabelFilter());
        operationsHelper.withService(getServiceFilter());
        operationsHelper.withSortBy(getMediaTypeFilter());
        operationsHelper.withSortOrder(extensions);
        operationsHelper.withAscending(isFavoriteFilterActive());
        operationsHelper.withIncludeShared(isSharedFilterActive());
        operationsHelper.withFilterAndGroup(getSearchFilter(), getViewTitle());
        operationsHelper.withParentId(itemId);
        operationsHelper.withFilter(getArtistsFilter());

        // The provider code is chosen in this order: 1 with no search filter, 2 with a label
        // filter, 3 with an active folder filter, otherwise -1. A view filtered only by favorites
        // passes -1; one with both a label and a folder passes 2.
        int provider = -1;
        if (!hasSearchFilter()) {
            provider = 1;
        } else if (hasLabelFilter()) {
            provider = 2;
        } else if (isFolderFilterActive()) {
            provider = 3;
        }


        previewer.openItem(operationsHelper, provider, gridView);
    }

    /**
     * openItem fills the returned helper with the current filters before passing it to the
     * previewer.
     */
    protected abstract SourceQuery createOperationsHelper();

    protected abstract FilterFactory createFilterFactory();

    /**
     * The ids that next walks through when selecting everything.
     */
    protected abstract ItemIdList getItemIdList();

    public void setAlreadyUploadedFilter() {
        // Registered through createFilter, so this becomes the only enabled filter and
        // isAlreadyUploadedFilterSet reports true.
        addViewFilter(createFilter(ViewFilter.ID.ALREADY_UPLOADED, true));
        refresh();
    }

    public Observable<FullSourceViewState> getViewStateStream() {
        // Returns the BehaviorSubject itself, so a new subscriber gets the latest state first, and
        // every subscriber sees completion when release runs.
        return viewStateSubject;
    }


    /**
     * Tracks the item as pending when its record qualifies, then selects it
     *
     * @param id id to select
     */
    @Override
    protected void selectItem(Long id) {
        boolean selectable = false;
        // The record is looked up in the table on every selection; the base class selects the item
        // whether or not it was added to pendingIds.
        selectable = isItemSelectable(createItemRecord(id));
        if (selectable) {
            pendingIds.add(id);
        }
        super.selectItem(id);
    }

    public void clearFolderFilter() {
        // Sets the repository's top-level folder as the filter, whereas resetFolderFilter removes
        // the folder filter.
        FolderInfo folder = getFolderRepository().getTopLevelFolder();
        setFolder(folder);
    }

    public void resetFolderFilter() {
        // refresh runs only if a non-root folder filter was active beforehand; removeFilter and
        // addViewFilter each push a Loading intent either way.
        boolean shouldRefresh = isFolderFilterActive();
        removeFilter(ViewFilter.ID.FOLDER);
        addViewFilter(createFilterWithValue(ViewFilter.ID.FOLDER_TREE, new FolderTree(FolderSourceStore.getRootFolder())));
        if (shouldRefresh) {
            refresh();
        }
    }

    protected void updateRefreshState() {
        // Refresh stays enabled in both cases; only the add button depends on a folder filter.
        if (getFolderFilter() != null) {
            setAddButtonVisible(true);
            setRefreshEnabled(true);
        } else {
            setAddButtonVisible(false);
            setRefreshEnabled(true);
        }
    }

    protected void registerBusListeners() {
        // Guarded by the flag, so repeated calls from subclasses don't register listeners twice.
        // Listener objects are created again only after release nulls them.
        if (!listenersRegistered) {
            // Each listener feeds a PendingChangesUpdater that wraps the reaction: metadata
            // changes request a query, folder changes re-resolve the folder filter, and label
            // membership changes request a query only while a label filter is set.
            if (metadataListener == null) {
                metadataListener = new MetadataChangeListener(
                    getTable(), dataSource);
                metadataSubscriber = new PendingChangesUpdater(
                    () -> requestRefresh());
                metadataListener.setListener(metadataSubscriber);
            }
            BusRegistry.register(MetadataBusMessage.class, metadataListener);
            BusRegistry.register(MetadataMultipleOperationsBusMessage.class, metadataListener);

            if (foldersListener == null) {
                foldersListener = new FoldersBusListener();
                foldersSubscriber = new PendingChangesUpdater(
                    () -> {
                        applyFolderFilter();
                    });

                foldersListener.setListener(foldersSubscriber);
            }
            BusRegistry.register(FoldersBusMessage.class, foldersListener);

            if (labelMembershipListener == null) {
                labelMembershipListener = new LabelMembershipListener();
                labelSubscriber = new PendingChangesUpdater(
                    () -> {
                        if (hasLabelFilter()) {
                            requestRefresh();
                        }
                    });

                labelMembershipListener.setTarget(labelSubscriber);
            }
            BusRegistry.register(LabelMembershipBusMessage.class, labelMembershipListener);

            if (itemPlayerListener == null) {
                itemPlayerListener = new ItemPlayerStatusListener();
            }
            //If I'm not a view handler, I need to listen for status changes
            if (!(this instanceof ViewHandler)) {
                BusRegistry.register(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerListener);
            }

            // The controller itself handles service import and refresh messages in onBusMessage.
            BusRegistry.register(ServiceImportStatusChangedMessage.class, this);
            BusRegistry.register(RefreshMessage.class, this);
            listenersRegistered = true;
        }
    }

    /**
     * Changes folder filter. The cursor will be refreshed.
     *
     * @param folder The selected folder
     */
    public void setFolder(FolderInfo folder) {
        // Both registrations push a Loading intent; only FOLDER goes through createFilter, so it
        // stays the enabled filter while FOLDER_TREE is added beside it without disabling it.
        addViewFilter(createFilter(ViewFilter.ID.FOLDER, folder));
        addViewFilter(createFilterWithValue(ViewFilter.ID.FOLDER_TREE, new FolderTree(folder)));
        refresh();
    }

    /**
     * Changes service filter. The cursor will be refreshed.
     *
     * @param serviceInfo The selected service info
     */
    public void setServiceFilter(ServiceInfo serviceInfo) {
        addViewFilter(createFilter(ViewFilter.ID.SERVICE, serviceInfo));
        refresh();
    }

    /**
     * Changes extensions filter. The cursor will be refreshed
     *
     * @param extensions The extensions filter to apply
     */
    public void setExtensionsFilter(ExtensionsFilter extensions) {
        addViewFilter(createFilter(ViewFilter.ID.FILE_EXTENSION, extensions));
        refresh();
    }

    /**
     * Changes date range filter. The cursor will be refreshed
     *
     * @param dateRange The date range filter to apply
     */
    public void setDateRangeFilter(DateRange dateRange) {
        addViewFilter(createFilter(ViewFilter.ID.DATE_RANGE, dateRange));
        refresh();
    }

    public void setArtistsFilter(String artist) {
        addViewFilter(createFilter(ViewFilter.ID.ARTISTS, artist));
        refresh();
    }

    public void setFavoriteFilter(boolean yesno) {
        // The boolean itself is stored, so passing false keeps a registered filter whose value
        // reads as false, and the matching active check returns false.
        addViewFilter(createFilter(ViewFilter.ID.FAVORITE, yesno));
        refresh();
    }

    public void setSharedFilter(boolean yesno) {
        addViewFilter(createFilter(ViewFilter.ID.SHARED, yesno));
        refresh();
    }

    /**
     * Changes media type filter. The cursor will be refreshed
     *
     * @param mediaType The media type filter to apply
     */
    public void setMediaTypeFilter(String mediaType) {
        addViewFilter(createFilter(ViewFilter.ID.MEDIA_TYPE, mediaType));
        refresh();
    }

    public void setLabelFilter(Label label) {
        addViewFilter(createFilter(ViewFilter.ID.LABEL, label));
        refresh();
    }

    public void setLocalOnlyFilter(boolean yesno) {
        addViewFilter(createFilter(ViewFilter.ID.LOCAL_ONLY, yesno));
        refresh();
    }

    private ViewFilter createFilter(ViewFilter.ID id, Object value) {
        // Disables every registered filter first, so the one created here is the only enabled one
        // and getViewFilter returns it; createFilterWithValue leaves the enabled filter as it was.
        // A null from the factory is returned unchanged.
        viewFilters.disableAll();
        ViewFilter filter = createFilterWithValue(id, value);
        if (filter != null) {
            filter.setActive(true);
        }
        return filter;
    }

    private ViewFilter createFilterWithValue(ViewFilter.ID id, Object value) {
        return filterFactory.createFilter(id, value);
    }

    private void addViewFilter(ViewFilter filter) {
        // Each registration pushes a Loading intent, which switchTransformer turns into a new
        // query; the public setters follow it with refresh.
        viewFilters.register(filter);
        intentSubject.onNext(new ViewState.Loading());
    }

    private Object getFilterValue(ViewFilter.ID id) {
        // The typed getters below cast this raw value to the type their setter stores.
        return viewFilters.getValue(id);
    }

    private boolean hasFilter(ViewFilter.ID id) {
        // A filter registered with a null value counts as absent.
        return getFilterValue(id) != null;
    }

    private void removeFilter(ViewFilter.ID id) {
        viewFilters.unregister(id);
        intentSubject.onNext(new ViewState.Loading());
    }

    public FolderInfo getFolderFilter() {
        return (FolderInfo) getFilterValue(ViewFilter.ID.FOLDER);
    }

    public DateRange getDateRangeFilter() {
        return (DateRange) getFilterValue(ViewFilter.ID.DATE_RANGE);
    }

    public ServiceInfo getServiceFilter() {
        return (ServiceInfo) getFilterValue(ViewFilter.ID.SERVICE);
    }

    public ExtensionsFilter getExtensionsFilter() {
        return (ExtensionsFilter) getFilterValue(ViewFilter.ID.FILE_EXTENSION);
    }

    public String getArtistsFilter() {
        return (String) getFilterValue(ViewFilter.ID.ARTISTS);
    }

    public Label getLabelFilter() {
        return (Label) getFilterValue(ViewFilter.ID.LABEL);
    }

    public String getMediaTypeFilter() {
        return (String) getFilterValue(ViewFilter.ID.MEDIA_TYPE);
    }

    public FileActionListener getSelectionHandler() {
        return deleteHandler;
    }

    public int getItemCount() {
        // Counts from the latest view state's cursor, not the cached grid cursor. Before the first
        // result, or when that state has no cursor, the count is 0, and any exception from the
        // cursor is logged and also gives 0.
        if (viewStateSubject.getValue() != null && viewStateSubject.getValue().getItemsCursor() != null) {
            try {
                return viewStateSubject.getValue().getItemsCursor().getCount();
            } catch (Exception e) {
                AppLogger.debug(FullSourceViewController.class.getSimpleName(), "Exception in computing data size", e);
            }
        }
        return 0;
    }

    @Override
    protected String getMaxSizeMessage() {
        // The source name goes into the message, and every ${MAX_SIZE} placeholder becomes the
        // configured maximum item size, formatted with localized KB, MB and GB units.
        long maxAllowedUpload = dataSource.getConfig().getMaxItemSize();
        return StringUtils.replaceAllOccurrences(strings.getMessageWithDetail("multiselect_cannot_select_for_size", dataSource.getName()),
            "${MAX_SIZE}", StringUtils.formatSize(maxAllowedUpload,
                strings.lookup("accountsettings_unitsKB"),
                strings.lookup("accountsettings_unitsMB"),
                strings.lookup("accountsettings_unitsGB")));
    }

    /**
     * Returns the source which will be the object of the requested actions
     *
     * @return
     */
    @Override
    public SourceContext getSelectionData() {
        return dataSource;
    }

    protected void setRefreshEnabled(boolean enable) {
        // Refresh enablement is expressed through the grid's selection mode.
        gridView.setSelectionMode(enable);
    }

    protected void setAddButtonVisible(boolean visible) {
        // Add-button visibility is expressed through the grid's edit mode.
        gridView.setEditMode(visible);
    }

    protected FolderSourceStore getFolderRepository() {
        return getSourceFactory().getStore();
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    @Override
    protected void onThumbnailDisplayed(ThumbnailView view) {
        // After the base handling, the source's TableListener is told about the displayed item's
        // row in this view's table; this is skipped when there is no source or listener.
        super.onThumbnailDisplayed(view);
        if (dataSource != null) {
            TableListener tracker = dataSource.getContentResolver();
            if (tracker != null) {
                tracker.onTupleChanged(view.getItem(), getTable());
            }
        }
    }

    /**
     * bind thumbnails to a view
     *
     * @param view           view to be bound to thumbnail info
     * @param record         record to be used to retrieve the thumbnail
     * @param thumbnailToken the token of the view
     * @return a disposable to manage the data source from thumbnail provider
     */
    @Override
    public Disposable bindThumbnail(ThumbnailView view, StorageRecord record, ThumbnailView.ThumbnailToken thumbnailToken) {
        // The base binding runs first; a new ThumbnailsProvider is built per call from the
        // source's sync and family sources, and the returned Disposable lets the caller cancel the
        // request.
        super.bindThumbnail(view, record, thumbnailToken);

        ThumbnailsProvider provider = new ThumbnailsProvider(dataSource.getSapiSyncSource(), dataSource.getFamilySource(), controller);
        // The request is sized from the view's thumbnail dimensions.
        ThumbnailSize bound = new ThumbnailSize(view.getThumbWidth(), view.getThumbHeight());

        // Make the request for a single thumbnail
        return provider.getThumbnails(record, this.dataSource, shouldShowThumbnails(), bound)
            .subscribe(info -> bindThumbnailInfo(view, thumbnailToken, info), DisposableUtils.LOG_ERROR);
    }

    /**
     * Returns true only when the filter moved to an ancestor; the root folder has none, and
     * without a FOLDER_TREE filter no ancestor can be looked up.
     */
    private boolean selectParentFolder(FolderInfo initialFolder) {
        AppLogger.trace(FullSourceViewController.class.getSimpleName(), () -> "Filtering on first parent of folder " + initialFolder.getName());

        if (initialFolder.getId() == FolderSourceStore.getRootFolder().getId()) {
            return false;
        }

        if (hasFilter(ViewFilter.ID.FOLDER_TREE) && initialFolder != null) {
            FolderTree tree = (FolderTree) getFilterValue(ViewFilter.ID.FOLDER_TREE);
            // The tree was captured when the filter was set, so it can still name ancestors of a
            // folder the repository no longer has.
            FolderInfo parent = tree.findParent(initialFolder.getId());

            AppLogger.debug(FullSourceViewController.class.getSimpleName(), () -> "Found parent of of folder " + initialFolder.getName() + ": parent is " + (parent == null ? " null" : parent.getName()));

            if (parent != null) {
                // setFolder calls refresh, which re-resolves this parent in applyFolderFilter and
                // can climb further if it is gone too.
                setFolder(parent);
                return true;
            }
        }
        return false;
    }

    @Override
    public void bindFolder(FolderItemView folderView, StorageRecord record) {
        folderView.setFolder(FolderSourceStore.readFolder(record));
        // Folder tiles are disabled while multi-select is on; this is decided at bind time, and
        // onFolderClicked also ignores clicks in that mode.
        folderView.setViewEnabled(!isMultiSelectModeActive());
        folderView.setOnClickListener(() -> onFolderClicked(folderView));
    }

    public void applyFolderFilter() {
        // Replaces the stored folder with the repository's current copy and rebuilds its
        // FOLDER_TREE, or falls back to an ancestor when the folder no longer resolves.
        FolderInfo folder = getFolderFilter();
        if (folder != null) {
            ViewFilter viewFilter = viewFilters.find(ViewFilter.ID.FOLDER);
            // A folder with id -1 and an empty guid is replaced by the root folder instance; any
            // other folder is reloaded by id.
            if (folder.getId() == -1L && folder.getGuid().isEmpty()) {
                // setValue changes the registered filter in place, without a Loading intent of its
                // own.
                viewFilter.setValue(FolderSourceStore.getRootFolder());
            } else {
                viewFilter.setValue(getFolderRepository().getFolder(folder.getId()));
            }


            if (viewFilter.getValue() == null) {
                // The folder is no longer available, so try to apply the filter from the first available parent
                // that we already have
                AppLogger.debug(FullSourceViewController.class.getSimpleName(), () -> "Unable to find folder with id " + folder.getId() + ", search first parent");
                if (selectParentFolder(folder)) {
                    // We are done
                    return;
                } else {
                    // We will cancel the folder filter
                    AppLogger.debug(FullSourceViewController.class.getSimpleName(), () -> "Unable to find a parent for this folder, cancelling filter ");
                    resetFolderFilter();
                }
                return;
            }
            // Only a folder that resolved gets here; its tree is rebuilt from the fresh copy, and
            // registering it pushes a Loading intent.
            addViewFilter(createFilterWithValue(ViewFilter.ID.FOLDER_TREE, new FolderTree((FolderInfo) viewFilter.getValue())));
        }
        // Also reached when no folder filter is set: the cached grid cursor is dropped and then
        // recreated for the grid.
        resetCursor();
        updateGridView();

    }

    protected void resetCursor() {
        // Only the reference is dropped; getCursor builds a new cursor on next use.
        cachedCursor = null;
    }

    public void onFolderClicked(FolderItemView folderView) {
        AppLogger.trace(FullSourceViewController.class.getSimpleName(), () -> "onFolderClicked: " + folderView.getFolder());
        if (!isMultiSelectModeActive()) {
            setFolder(folderView.getFolder());
        }
    }


    @Override
    public boolean onBackPressed2() {
        AppLogger.debug(FullSourceViewController.class.getSimpleName(), () -> "Back Pressed");
        // Back is handled in priority order: leave multi-select, clear a text search, move a
        // folder filter to its first available parent. With a folder filter and no text search,
        // back climbs one folder and returns true; at the root, or with only a label filter, it
        // returns false.
        boolean selectionMode = isMultiSelectModeActive();
        boolean handled = true;
        if (selectionMode) {
            setMultiSelectMode(false);
        } else if (hasSearchFilter() || isSearchPending()) {
            if (StringUtils.isNotBlank(getSearchFilter())) {
                // This branch returns before the action bar update below.
                clearSearchFilter();
                return true;
            }
            if (isFolderFilterActive()) {
                AppLogger.debug(FullSourceViewController.class.getSimpleName(), () -> "Filtered by folder, let's filter from first available folder");
                handled = selectParentFolder(getFolderFilter());
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        updateActionBar();
        return handled;
    }

    public Cursor getCursor() {
        if (cachedCursor == null) {
            cachedCursor = createCursor();
        }

        return cachedCursor;
    }

    @Override
    public void clearSearchFilter() {
        super.clearSearchFilter();
        // Pushes a Loading intent so the view is queried again after the base class has cleared
        // the text search.
        intentSubject.onNext(new ViewState.Loading());
    }

    @Override
    public void setSearchFilter(String filter) {
        super.setSearchFilter(filter);
        // Pushes a Loading intent so the new text search is queried after the base class has
        // applied it.
        intentSubject.onNext(new ViewState.Loading());
    }

    @Override
    protected void clearFilters() {
        super.clearFilters();
        // Unlike removeFilter, clearing the registry pushes no Loading intent.
        viewFilters.clear();
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        updateGridView();
    }

    @Override
    public void release() {
        // Undoes registerBusListeners and nulls the listeners and their stopped
        // PendingChangesUpdater subscribers, so registration can run again later. viewStateSubject
        // then completes for every subscriber, and the cached grid cursor is closed.
        super.release();
        // Mirrors the ViewHandler check made at registration.
        if (!(this instanceof ViewHandler)) {
            BusRegistry.unregister(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerListener);
        }
        BusRegistry.unregister(MetadataBusMessage.class, metadataListener);
        BusRegistry.unregister(FoldersBusMessage.class, foldersListener);
        BusRegistry.unregister(LabelMembershipBusMessage.class, labelMembershipListener);
        BusRegistry.unregister(ServiceImportStatusChangedMessage.class, this);
        BusRegistry.unregister(RefreshMessage.class, this);
        listenersRegistered = false;
        metadataListener.setListener(null);
        metadataListener = null;
        metadataSubscriber.stop();
        metadataSubscriber = null;
        foldersListener.setListener(null);
        foldersListener = null;
        labelMembershipListener.setTarget(null);
        labelMembershipListener = null;
        foldersSubscriber.stop();
        foldersSubscriber = null;
        labelSubscriber.stop();
        labelSubscriber = null;

        viewStateSubject.onComplete();

        if (cachedCursor != null) {
            cachedCursor.close();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Clear any selection state of the grid view
     */
    @Override
    protected void clearSelectionForSingle() {
        super.clearSelectionForSingle();
        // The unselectable ids belong to the selection, so they are cleared with it.
        unselectableIds.clear();
    }

    protected FoldersSource getSourceFactory() {
        return controller.getContentStore().getFoldersSource();
    }

    /**
     * Looks up the storage record of the item in the table
     *
     * @param id id of the storage record
     * @return
     */
    protected StorageRecord createItemRecord(Long id) {
        // Looks the id up in this view's table on each call; selectItem and logShareAnalytics use
        // it.
        return MediaMetadataUtils.findItem(id, getTable());
    }

    public Table getTable() {
        return dataSource.getTable();
    }

    public void next() {
        // Rebuilds the selection from scratch over every id in getItemIdList: SELECTABLE ids are
        // selected, ids over the count or size limit go to unselectableIds, and any other result
        // leaves the id in neither list.
        selectedIds.clear();
        unselectableIds.clear();

        boolean showMaxSizeExceededWarning = false;
        boolean showNumMaxItemsExceededWarning = false;

        ItemIdList ids = getItemIdList();

        for (int i = 0; i < ids.getCount(); ++i) {
            Long id = ids.getId(i);
            ItemSelectability result = checkSelectability(id);

            switch (result) {
                case SELECTABLE:
                    selectedIds.add(id);
                    break;

                case NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT:
                    unselectableIds.add(id);
                    showNumMaxItemsExceededWarning = true;
                    break;

                case NOT_SELECTABLE_DUE_TO_MAX_SIZE:
                    unselectableIds.add(id);
                    showMaxSizeExceededWarning = true;
                    break;
            }

        }
        // Each warning is shown at most once, however many ids failed; three oversized ids give
        // one size message.
        if (showMaxSizeExceededWarning) {
            long maxAllowedUpload = dataSource.getConfig().getMaxItemSize();
            String msg = StringUtils.replaceAllOccurrences(strings.getMessageWithDetail("multiselect_all_cannot_select_for_size", dataSource.getName()),
                "${MAX_SIZE}", StringUtils.formatSize(maxAllowedUpload,
                    strings.lookup("accountsettings_unitsKB"),
                    strings.lookup("accountsettings_unitsMB"),
                    strings.lookup("accountsettings_unitsGB")));
            messenger.showMessage(msg);
        }

        if (showNumMaxItemsExceededWarning) {
            int maxNumSelectable = customization.getMaxSelectableItemsCount();
            // The message variant is chosen by the customization's maximum selectable count.
            String msg = strings.getMessageForVariant("multiselect_max_selectable_items_count_message", maxNumSelectable);
            messenger.showMessage(msg);
        }

        // Once the selection is rebuilt, the text search is reset and a new query requested.
        resetSearchFilter();
        requestRefresh();
    }

    @Override
    public void clearSelection() {
        // Both local lists are emptied before the base selection, so hasPrevious does not count
        // stale unselectable ids.
        unselectableIds.clear();
        pendingIds.clear();
        super.clearSelection();
    }

    public boolean hasPrevious() {
        // True when every item in the latest result is selected or unselectable: 10 items with 8
        // selected and 2 unselectable gives true, and so does 0 items with nothing selected.
        return getSelectedCount() + unselectableIds.size() == getItemCount();

    }

    /**
     * Stops tracking the item as pending, then deselects it
     *
     * @param id
     */
    @Override
    protected void deselectItem(Long id) {
        pendingIds.remove(id);
        super.deselectItem(id);
    }

    public ActionMode getActionMode() {
        return currentTask;
    }

    public void setActionMode(ActionMode task) {
        this.currentTask = task;
    }

    public void setMessenger(ScreenNavigator messenger) {
        this.messenger = messenger;
    }

    public ViewFilter getViewFilter() {
        // Returns what the registry reports as enabled, normally the filter from the latest
        // setter, since createFilter disables the others first.
        return viewFilters.findEnabled();
    }

    public void openServiceConnectionScreen() {
        // Opens only when a service filter is set, passing its display name and the home screen's
        // ordinal as the parent view.
        ServiceInfo filter = getServiceFilter();
        if (filter != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("SERVICE_NAME_PARAM", filter.getDisplayName());
            params.put("PARENT_VIEW_PARAM", Controller.ScreenID.HOME_SCREEN_ID.ordinal());
            messenger.showScreen(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, (ScreenContext)
                    gridView.getContainer(), params);
        }
    }

    /**
     * Checks whether the record counts as pending
     *
     * @param record
     * @return true if the record is pending
     */
    private boolean isItemSelectable(StorageRecord record) {
        // selectItem uses this to decide whether the id joins pendingIds.
        return MediaMetadataUtils.isUploadDone(record);
    }

    private void logShareAnalytics(Event event) {
        // Logs one event per distinct non-null origin among the selected records, not one per
        // item: origins a, b, a and null give two events, for a and b, each with the source name
        // too.
        List<String> origins = new LinkedList<>();
        for (Long id : getSelectedIds()) {
            StorageRecord record = createItemRecord(id);
            String origin = record.getString(record.getFieldIndex("origin"));
            if (origin == null || origins.contains(origin)) {
                continue;
            }
            origins.add(origin);
        }
        for (String origin : origins) {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.setValue(ExtraKey.ITEM, AnalyticsBundles.Companion.toItemExtraValue(dataSource.getName()));
            extras.setString(ExtraKey.CLOUD, AnalyticsBundles.Companion.normalizeSource(origin));
            AnalyticsRegistry.monitor.logEventWithExtras(event, extras);
        }
    }


    @Override
    public void onBusMessage(BusMessage msg) {
        // The base class sees every message first. A service import change reloads the grid only
        // when the source's origins contain the reported status; refresh codes 3 and 4 reload it,
        // and other codes are ignored.
        super.onBusMessage(msg);
        if (msg instanceof ServiceImportStatusChangedMessage) {
            ServiceImportStatusChangedMessage message = (ServiceImportStatusChangedMessage) msg;
            if (dataSource.getOrigins().contains(message.getStatus()) && gridView != null) {
                gridView.reload(true);
            }
        } else if (msg instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) msg;
            int command = refreshMessage.getCode();
            if (command == 3 || command == 4) {
                if (gridView != null) {
                    gridView.reload(true);
                }
            }
        }
    }

    /**
     * Receives the ids of an ItemsSelected intent, subscribed on the main thread by
     * createTransformer.
     */
    protected abstract Completable createCompletable(List<Long> ids);

}
