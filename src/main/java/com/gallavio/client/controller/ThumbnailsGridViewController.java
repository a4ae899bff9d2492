package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.network.NetworkStatus;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import app.messages.MessageResolver;
import app.db.SourceContext;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

/**
 * ThumbnailsGridViewController consents to manage all the things around a GridView of thumbnails.
 * Every GridView has a source of items, and can do something when user clicks on one of its items. A controller tied to a specific
 * GridView manages all the things related to the items.
 * <p>
 * <p>
 * ThumbnailsGridViewController handles the following situations around gridview of thumbnails:
 * 1. Supports multi-selection, and related operations on them
 * 2. Tap/click some item: if not in multi-select, open the item, otherwise handle click as a selection
 * 3. Long tap/click: enter the multi-select mode and select the given item
 * 4. Refresh: implements SearchFilterListener and it refreshes things when a new search
 * filter is provided.
 * <p>
 * Responsibilities of this class are:
 * 1. acts as a ThumbnailLoader, so that it binds the items to the thumbnail views
 */
public abstract class ThumbnailsGridViewController implements
        ThumbnailLoader, SearchFilterListener, BusSubscriber {

    private static final String TAG_LOG = "ThumbnailsGridViewController";

    protected String searchFilter;

    protected boolean multiSelectMode = false;
    protected boolean singleSelection = false;
    protected final Vector<Long> selectedIds = new Vector<Long>();
    /**
     * Holds the layout position picked in the layout dialog and replays the latest one to new
     * subscribers of getLayoutStream.
     */
    protected io.reactivex.subjects.BehaviorSubject<Integer> layoutSubject = io.reactivex.subjects.BehaviorSubject.create();

    private boolean marksEnabled = true;

    protected Controller controller;
    protected MessageResolver strings;
    protected Customization customization;
    protected ScreenNavigator messenger;
    protected ThumbnailsGridView view;

    /**
     * Creates a new Controller for a GridView
     *
     * @param view       the View to control
     * @param controller a reference to the global Controller of the application
     */
    public ThumbnailsGridViewController(ThumbnailsGridView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.strings = controller.getCoreServices();
        this.customization = controller.getCustomization();
        this.messenger = controller.getUiState();
        // Subscribes to connectivity changes so the grid reloads its items when the network comes
        // back.
        BusRegistry.register(ConnectivityChangeMessage.class, this);
    }


    public enum ViewOrder {
        DEFAULT,
        BY_CREATION_DATE,
        BY_UPLOAD_DATE,
        BY_MODIFICATION_DATE
    }

    public enum ItemSelectability {
        /**
         * The item can be selected
         */
        SELECTABLE,

        /**
         * The item cannot be selected because the max total size of all the selected items will
         * exceed the max selectable size
         */
        NOT_SELECTABLE_DUE_TO_MAX_SIZE,

        /**
         * The item cannot be selected because the total count of all the selected items will
         * exceed the max selectable items
         */
        NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT
    }


    /**
     * Leaves multi-select mode first; only outside it does back clear a non-empty search filter,
     * which returns before the action bar is updated.
     */
    public boolean onBackPressed2() {
        AppLogger.debug(TAG_LOG, () -> "Back Pressed");
        boolean handled = false;
        if (isMultiSelectModeActive()) {
            // Exit the multiselect mode
            setMultiSelectMode(false);
            handled = true;
        } else if (hasSearchFilter() || isSearchPending()) {
            // Clear any search filter
            if (StringUtils.isNotBlank(getSearchFilter())) {
                setSearchFilter("");
                return true;
            }
        }
        updateActionBar();
        return handled;
    }


    ///
    /// Abstract functions defined by sub-classes
    ///

    /**
     * @return true if this a GridView controller has pending updates
     */
    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    /**
     * Request that the content of the grid view is refreshed
     */
    public abstract void refresh();

    /**
     * Returns the object that represents the selection data. The type of object itself should be handled
     * by the components working on the selection
     *
     * @return the selection data
     */
    public abstract Object getSelectionData();

    /**
     * Override this method to persist the current state of the grid view
     * and its controller
     *
     * @param map the container of the state
     */
    public void saveState(Map<String, Object> map) {
    }

    /**
     * Override this method to restore the state of the grid view
     * and its controller
     *
     * @param map the container of the state
     */
    public void restoreState(Map<String, Object> map) {
    }

    protected abstract boolean isSelectionAllowed();

    public abstract void updateActionBar();

    protected abstract void refreshItems();

    public void setViewOrder(ViewOrder viewOrder) {
    }

    protected abstract void openItem(Long item);

    protected void onMultiSelectEntered() {
    }

    public abstract boolean isPlaying();

    public abstract SourceContext getThumbnailRenderer();


    ///
    /// On Pause, Resume, Clean stuff
    ///

    public void pause() {
        // clean the search filter before leaving
        if (hasSearchFilter()) {
            resetSearchFilter();
            refresh();
        }
    }


    public void onResume() {
    }

    /**
     * Releases the controller when its view goes away: it stops listening to connectivity changes.
     */
    public void release() {
        BusRegistry.unregister(ConnectivityChangeMessage.class, this);
    }

    /**
     * Clears the filters of the view; subclasses that keep filters clear them here.
     */
    protected void clearFilters() {
    }

    /**
     * Called when the data shown by the view has changed.
     */
    protected void onDataChanged() {
    }


    public void clearSearchFilter() {
        // Checked before the filter is cleared, so refresh runs only when a non-empty filter was
        // actually removed.
        boolean isSearchFiltered = isSearchFilterSet();
        searchFilter = null;

        if (isSearchFiltered) {
            refresh();
        }
    }

    protected void resetSearchFilter() {
        // Note that we have not yet called the refersh() here
        searchFilter = null;
    }


    ///
    /// Multi-selection management
    ///

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    public void setMarksEnabled(boolean supportMarks) {
        this.marksEnabled = supportMarks;
    }

    protected void exitMultiSelectMode() {
        AppLogger.trace(TAG_LOG, () -> "exitMultiSelectMode");
        clearSelection();
    }


    /**
     * Clears the whole selection and refreshes the items
     */
    public void clearSelection() {
        // Clears all selected ids, then updates the action bar and reloads the items so no
        // thumbnail keeps a selected mark.
        selectedIds.clear();
        updateSelectionState();
        refreshItems();
    }


    public void updateSelectionState() {
        updateActionBar();
        // The result is discarded; the call only gives subclasses a chance to react to the new
        // selection.
        isSelectionAllowed();
    }


    ///
    ///
    ///  /// Thumbnail management
    ///
    ///

    @Override
    public io.reactivex.disposables.Disposable bindThumbnail(ThumbnailView thumbnailView, StorageRecord record, ThumbnailView.ThumbnailToken token) {
        thumbnailView.setMarksEnabled(isMarksEnabled());
        thumbnailView.bindItemWithMeta(record, getThumbnailRenderer());
        thumbnailView.setItemSelected(isViewSelected(thumbnailView));

        thumbnailView.setOnClickListener(() -> onThumbnailClicked(thumbnailView));
        thumbnailView.setOnLongClickListener(() -> onThumbnailLongClicked(thumbnailView));
        onThumbnailDisplayed(thumbnailView);
        // Always returns null, so the caller gets no disposable to cancel.
        return null;
    }

    /**
     * Called each time a thumbnail is bound to an item and so shown.
     */
    protected void onThumbnailDisplayed(ThumbnailView thumbnailView) {
    }

    public boolean isViewSelected(ThumbnailView view) {
        return isItemSelected(view.getItemId());
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof ConnectivityChangeMessage) {
            NetworkStatus status = ((ConnectivityChangeMessage) message).getStatus();
            // A null status or a disconnection is ignored; any other status reloads the items.
            if (status != null && (status != NetworkStatus.DISCONNECTED)) {
                refreshItems();
            }
        }
    }

    ///
    ///
    ///
    /// Thumbnail interaction
    ///
    public void setMultiSelectMode(boolean enabled) {

        // The mode change runs on the UI thread, and nothing happens when the requested mode
        // equals the current one.
        view.runOnUiThread2(() -> {
            if (multiSelectMode != enabled) {
                multiSelectMode = enabled;
                if (isMultiSelectModeActive()) {
                    onMultiSelectEntered();
                } else {
                    exitMultiSelectMode();
                }
            }
        });
    }


    /**
     * In multi-select mode a click toggles the item; when the last item is deselected while
     * playing, multi-select mode is left.
     */
    public void onThumbnailClicked(ThumbnailView thumbnailView) {
        AppLogger.trace(TAG_LOG, () -> "onThumbnailClicked - id: " + thumbnailView.getItemId());
        if (isMultiSelectModeActive()) {
            if (thumbnailView.isItemSelected()) {
                deselectView(thumbnailView);
                if (getSelectedCount() == 0) {
                    if (isPlaying()) {
                        setMultiSelectMode(false);
                    }
                    updateActionBar();
                }
            } else {
                trySelect(thumbnailView);
            }
        } else if (isSingleSelection()) {
            if (!this.isMultiSelectModeActive()) {
                setMultiSelectMode(true);
            }
            trySelect(thumbnailView);
        } else {
            // opens details
            openItem(thumbnailView.getItemId());
        }
    }

    public void onThumbnailLongClicked(ThumbnailView thumbnailView) {
        AppLogger.trace(TAG_LOG, () -> "onThumbnailLongClicked");
        // Long click does nothing in single selection; otherwise it enters multi-select mode and
        // selects the item.
        if (!isSingleSelection()) {
            if (!this.isMultiSelectModeActive()) {
                setMultiSelectMode(true);
            }
            if (!thumbnailView.isItemSelected()) {
                trySelect(thumbnailView);
            }
        }
    }


    protected void trySelect(ThumbnailView thumbnailView) {
        // Views without a bound item or id are ignored.
        if ((thumbnailView.getItem() != null) && (thumbnailView.getItemId() != null)) {
            ItemSelectability itemSelectability = checkSelectability(thumbnailView.getItemId());
            switch (itemSelectability) {
                case NOT_SELECTABLE_DUE_TO_MAX_SIZE:
                    AppLogger.info(TAG_LOG, () -> "The item is not selectable due to max size limit");
                    String message = getMaxSizeMessage();
                    // For both limits the same localized message is computed and passed to the
                    // navigator, and the selection stays as it is.
                    messenger.showLongToast(message);
                    break;
                case NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT:
                    AppLogger.info(TAG_LOG, () -> "The item is not selectable due to max items count limit");
                    message = getMaxItemsMessage();
                    messenger.showLongToast(message);
                    break;
                case SELECTABLE:
                    toggleSelection(thumbnailView);
                    break;
            }
        }
    }

    private void toggleSelection(ThumbnailView thumbnailView) {
        // In single selection, clicking a selected view clears the whole selection.
        if (this.singleSelection && thumbnailView.isItemSelected()) {
            thumbnailView.setItemSelected(false);
            clearSelection();
        } else {
            thumbnailView.setItemSelected(true);
            selectItem(thumbnailView.getItemId());
        }
    }

    protected int getMaxSelectableItems() {
        return customization.getMaxSelectableItems();
    }

    protected void selectItem(Long item) {
        if (this.singleSelection) {
            // In single selection the previous id is dropped before adding, so at most one id is
            // kept.
            clearSelectionForSingle();
        }
        selectedIds.add(item);
        updateSelectionState();
    }

    protected void clearSelectionForSingle() {
        selectedIds.clear();
        refreshItems();
    }

    protected void deselectItem(Long item) {
        selectedIds.remove(item);
        updateSelectionState();
    }

    private void deselectView(ThumbnailView view) {
        view.setItemSelected(false);
        deselectItem(view.getItemId());
    }

    public final Vector<Long> getSelectedIds() {
        return selectedIds;
    }

    protected ItemSelectability checkSelectability(Long item) {
        // The count limit compares the current number of selected ids, so with a maximum of 3 a
        // fourth item is refused when 3 are selected.
        if (getSelectedCount() >= getMaxSelectableItems()) {
            return ItemSelectability.NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT;
        }

        return ItemSelectability.SELECTABLE;
    }

//////////////////////////////// INTERNAL HELPERS //////////////////////////////////

    protected String getMaxSizeMessage() {
        String formattedSize = StringUtils.formatSize(
                customization.getMaxSelectableSize(),
                strings.lookup("accountsettings_unitsKB"),
                strings.lookup("accountsettings_unitsMB"),
                strings.lookup("accountsettings_unitsGB"));
        String message = strings.lookup("multiselect_cannot_select_for_size");
        message = StringUtils.replaceAllOccurrences(message,
                "${MAX_SIZE}",
                formattedSize);
        return message;
    }

    private String getMaxItemsMessage() {
        String formattedCount = strings.getMessageForVariant("multiselect_max_selectable_items_count_message", customization.getMaxSelectableItems());
        return formattedCount;
    }


    /**
     * Tries the thumbnail path, then the preview path, and stops at the first non-empty path; that
     * path is loaded even when it does not match the view's key.
     */
    protected boolean bindThumbnailInfo(ThumbnailView thumbnailView, ThumbnailView.ThumbnailToken token, ThumbnailsProvider.ThumbnailInfo info) {
        boolean ok = false;
        String selectedPath = null;

        /*
         * Checks if the thumbnail path matches with the one already
         * loaded. If yes update it, otherwise fallback to the preview.
         */
        String[] paths = {info.thumbnailPath, info.previewPath};

        for (String key : paths) {
            if (!ok && !StringUtils.isBlank(key)) {
                ok = thumbnailView.matchesKey(key);
                selectedPath = key;
            }
        }

        if (StringUtils.isNotBlank(selectedPath)) {
            thumbnailView.loadImage(selectedPath, token);
        }

        return ok;
    }

    ///
    /// Properties getters
    ///

    public boolean isMarksEnabled() {
        return marksEnabled;
    }


    public boolean isMultiSelectModeActive() {
        return multiSelectMode;
    }

    /**
     * Returns the single-selection flag, not the multi-select state.
     */
    public boolean isSingleSelection() {
        return this.singleSelection;
    }

    public boolean isSearchFilterSet() {
        return StringUtils.isNotBlank(getSearchFilter());
    }

    public boolean isItemSelected(Long itemId) {
        return selectedIds.contains(itemId);
    }

    /**
     * Returns the number of selected ids.
     */
    public int getSelectedCount() {
        return selectedIds.size();
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * Pending only while playing and with a non-empty filter.
     */
    public boolean isSearchPending() {
        if (!isPlaying()) {
            return false;
        }
        return !StringUtils.isBlank(searchFilter);
    }

    public boolean hasSearchFilter() {
        return isSearchFilterSet();
    }

    public void refreshGrid() {
        refresh();
    }


    /**
     * Returns the stream of the layout positions chosen in the layout dialog
     *
     * @return the stream of the chosen layout positions
     */
    public Observable<Integer> getLayoutStream() {
        return layoutSubject;
    }


    public ViewOrder getViewOrder() {
        return ViewOrder.DEFAULT;
    }


    public String getViewTitle() {
        if (view != null) {
            return view.getTitle();
        } else {
            return null;
        }
    }

    @Override
    public void setSearchFilter(String searchFilter) {
        // Refreshes only when the filter actually changes; setting the same value again does
        // nothing.
        if (!StringUtils.equalsNullSafe(this.searchFilter, searchFilter)) {
            AppLogger.trace(TAG_LOG, () -> "setting search filter to " + searchFilter);
            this.searchFilter = searchFilter;
            refresh();
        }
    }


    public void showLayoutDialog(int checkedItemPosition) {
        ScreenContext ctx = (ScreenContext) view.getContext();

        String huge = strings.lookup("actionbar_action_layout_huge");
        String large = strings.lookup("actionbar_action_layout_large");
        String medium = strings.lookup("actionbar_action_layout_medium");
        String small = strings.lookup("actionbar_action_layout_small");
        String tiny = strings.lookup("actionbar_action_layout_tiny");

        CharSequence[] items = {huge, large, medium, small, tiny};

        PlatformLocator.getScheduler().showSingleChoiceDialog(
                ctx,
                strings.lookup("actionbar_action_layout"),
                items,
                checkedItemPosition - 1,
                strings.lookup("dialog_ok"),
                selectedIndex -> layoutSubject.onNext(selectedIndex));
    }
}
