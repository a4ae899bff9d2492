/*
 * Shows one registered collection in a thumbnail grid and manages multi-select over it. The
 * collection id and layout type are stored in the fragment arguments by the chaining setters.
 * createAdapter resolves the collection from the registry by that id, builds the selection helper,
 * and wires that helper into the adapter as its click listener, with the fragment as the load
 * listener. Entering multi-select starts a support action mode; each selection change then updates
 * that mode's title and menu, and action clicks are routed to onActionItemClicked. A subclass
 * supplies the presenter, which is attached in onCreateView and destroyed in onDestroy.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.browse.CollectionRVAdapter;
import com.gallavio.android.controller.BusNotifiedActionModeCallback2;
import com.gallavio.client.collection.CollectionListener;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.collection.ItemClickListener;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.SaveToDeviceAction;
import com.gallavio.client.collection.SelectionHelper;
import com.gallavio.client.collection.ViewTypes;
import app.db.SourceContext;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListPresenter;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.view.RefreshableView;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CollectionFragmentBase extends ThumbnailsGridFragment implements CollectionListener, ItemClickListener, RefreshableView {

    /**
     * Argument keys: setCollectionId and setLayoutType write under them, and getCollectionId and
     * getLayoutType read from them.
     */
    public static String EXTRA_COLLECTION_ID_KEY = "EXTRA_PARAM_COLLECTION_ID";
    public static String EXTRA_LAYOUT_TYPE_KEY = "EXTRA_PARAM_LAYOUT_TYPE";

    /**
     * Presenter made by createPresenter each time a view is created; destroyed in onDestroy.
     */
    private ListPresenter collectionController;
    /**
     * Resolved in createAdapter; the selection helper, updateMenu, onItemClicked and the download
     * action all read it.
     */
    private CollectionSource collection;

    /**
     * Set by onCreateActionMode and cleared in onDestroyActionMode; updateTitle uses non-null to
     * mean multi-select is showing.
     */
    private ActionMode actionMode;
    /**
     * Null until createAdapter calls createSelectionHelper.
     */
    protected SelectionHelper selection;

    /**
     * Looks up the collection source registered under the id stored in the arguments.
     */
    private CollectionSource resolveCollection() {
        return CollectionRegistry.getSource(getCollectionId());
    }

    /**
     * Lets the setters run before any arguments exist; they store the returned bundle with
     * setArguments.
     */
    private Bundle getOrCreateArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return new Bundle();
        }
        return bundle;
    }

    /**
     * Gives -1 when no id was stored; it reads the arguments directly, so they must already be
     * set.
     */
    private long getCollectionId() {
        Bundle bundle = getArguments();
        return bundle.getLong(EXTRA_COLLECTION_ID_KEY, -1);
    }

    /**
     * Shows the empty view with a progress layout inflated into it; onLoadFinished removes those
     * children and hides the view again.
     */
    @Override
    public void onLoadStarted() {
        emptyView.setVisibility(View.VISIBLE);
        View.inflate(getContainerContext(), R.layout.vwprogress, emptyView);
    }
    @Override
    protected ThumbnailsGridViewController createController() {
        return new ThumbnailsGridViewController(this, Controller.getInstance()) {
            @Override
            protected boolean isSelectionAllowed() {
                return false;
            }

            @Override
            public void refresh() {
            }

            @Override
            protected void refreshItems() {

            }

            @Override
            protected void openItem(Long id) {

            }

            @Override
            public Object getSelectionData() {
                return null;
            }

            @Override
            public boolean isPlaying() {
                return false;
            }

            @Override
            public void updateActionBar() {

            }

            @Override
            public SourceContext getThumbnailRenderer() {
                return null;
            }
        };
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Order matters: createSelectionHelper builds the selection helper from the collection, and the
        // adapter below needs that helper as its click listener, so the collection has to be
        // resolved first and the helper built second.
        collection = resolveCollection();
        createSelectionHelper();
        // The column count is fixed here at creation; refreshLayout pushes a recomputed value
        // later.
        CollectionRVAdapter adapter = new CollectionRVAdapter((ScreenContext) getContainerActivity(), getLayoutType(), collection, computeColumnCount());
        // Item clicks pass through the selection helper, which was given this fragment as its item
        // click listener.
        adapter.setClickListener(selection);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    protected int getMediaSourceId() {
        return 0;
    }

    /**
     * setLayoutType stores the enum as its ordinal, so fromOrdinal converts it back; without the
     * key the layout is Grid.
     */
    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        if (getArguments().containsKey(EXTRA_LAYOUT_TYPE_KEY)) {
            return ThumbnailsGridView.LayoutType.fromOrdinal(getArguments().getInt(EXTRA_LAYOUT_TYPE_KEY));
        } else {
            return ThumbnailsGridView.LayoutType.Grid;
        }
    }

    /**
     * Returns quietly before the recycler or adapter exists; any failure while reloading is logged
     * and not rethrown.
     */
    @Override
    public void refresh() {
        try {
            if (recyclerView == null || recyclerView.getAdapter() == null) {
                return;
            }
            CollectionRVAdapter adapter = (CollectionRVAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            adapter.reloadCollection();
        } catch (Exception e) {
            AppLogger.error("AndroidCollectionView", () -> "Cannot update the view", e);
        }
    }

    /**
     * Protected so subclasses can build a different helper; it must run after collection is
     * resolved.
     */
    protected void createSelectionHelper() {
        selection = new MultiSelectAdapter(collection, this);
    }

    @Override
    protected void refreshLayout(boolean fromMenuSelection) {
        super.refreshLayout(fromMenuSelection);
        ((CollectionRVAdapter) recyclerView.getAdapter()).setColumnCount(computeColumnCount());
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            ((GridLayoutManager) lm).setSpanCount(computeColumnCount());
        } else if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).setSpanCount(computeColumnCount());
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    protected CollectionSource getCollection() {
        return collection;
    }

    /**
     * Called from onCreateView; the result is attached to this fragment.
     */
    protected abstract ListPresenter createPresenter();

    /**
     * With 3 selected, the title is the "actionbar_items_selected" string with "${N}" replaced by
     * "3". With 0 selected it is the select prompt, and outside multi-select it is the app name.
     */
    protected String buildTitle(boolean inMultiSelectMode) {
        String title;
        if (inMultiSelectMode) {
            // In multi select mode
            int count = selection.getSelectedCount();
            if (count > 0) {
                title = StringUtils.replaceAllOccurrences(strings.lookup("actionbar_items_selected"), "${N}", String.valueOf(count));
            } else {
                title = strings.lookup("actionbar_select_items");
            }
        } else {
            title = strings.lookup("app_name");
        }
        return title;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void updateEmptyState(boolean shouldEmptyStateBeVisible) {

    }

    @Override
    public SourceContext getContentMetadata() {
        return null;
    }

    @Override
    public void flush() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is created first; the cast button is then turned off for collection
        // screens.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setCastButtonEnabled(false);

        collectionController = createPresenter();
        collectionController.attachView(this);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onCreateView never having run, in which case no presenter exists.
        if (collectionController != null) {
            collectionController.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            // Turning selection mode on is what starts the action mode; the home case is always
            // reported as handled, whatever onBackPressed returns.
            case R.id.menuid_enter_multiselect:
                this.selection.setSelectionMode(true);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns this so calls can chain, for example setCollectionId(id).setLayoutType(type).
     */
    public CollectionFragmentBase setCollectionId(long collectionId){
        Bundle b = getOrCreateArguments();
        b.putLong(EXTRA_COLLECTION_ID_KEY, collectionId);
        setArguments(b);
        return this;
    }

    public CollectionFragmentBase setLayoutType(ThumbnailsGridView.LayoutType layoutType){
        Bundle b = getOrCreateArguments();
        b.putInt(EXTRA_LAYOUT_TYPE_KEY, layoutType.ordinal());
        setArguments(b);
        return this;
    }

    /**
     * Opens a preview screen with the collection id and the clicked position. Items whose view
     * type is FILE go to the file preview screen; every other type goes to the media preview
     * screen.
     */
    @Override
    public void onItemClicked(int position) {
        ScreenNavigator navigator = Controller.getInstance().getUiState();
        Bundle bundle = new Bundle();
        bundle.putLong(CollectionPreviewActivity.collectionIdExtra, getCollectionId());
        bundle.putInt(CollectionPreviewActivity.collectionPositionExtra, position);
        if (ViewTypes.ViewType.FILE.equals(collection.getItemViewType(position))) {
            navigator.showScreen(Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID, bundle);
        } else {
            navigator.showScreen(Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID, bundle);
        }
    }

    @Override
    public void onLoadFinished(LoadCollectionResult loadResult) {
        emptyView.removeAllViews();
        emptyView.setVisibility(View.GONE);
        // On error, the result message is used as a string key and the looked-up text is shown as
        // a toast.
        if (loadResult.getStatus() == LoadCollectionResult.Status.Error) {
            Controller.getInstance().getUiState().showToast(strings.lookup(loadResult.getMessage()));
        }
    }

    /**
     * With 5 items and 5 selected, download is shown, select-all is hidden and select-none is
     * shown. With 0 of 5 selected, download and select-none are hidden. An empty collection counts
     * as all selected, since 0 equals 0.
     */
    protected void updateMenu(Menu menu, int selectedCount) {
        // Update the visibility of the download button
        boolean downloadVisible = selectedCount > 0;
        boolean allItemsSelected = selectedCount == collection.getItemsCount();

        MenuItem contextMenuItemDownload = menu.findItem(R.id.menuid_multiselect_download);
        if (contextMenuItemDownload != null) {
            contextMenuItemDownload.setVisible(downloadVisible);
        }
        // Update the visibility of the select and unselect all buttons
        MenuItem contextMenuItemSelectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem contextMenuItemSelectNone = menu.findItem(R.id.menuid_multiselect_selectnone);

        // The two toggles are changed only when the menu contains both of them.
        if (contextMenuItemSelectAll != null && contextMenuItemSelectNone != null) {
            if (allItemsSelected) {
                contextMenuItemSelectAll.setVisible(false);
                contextMenuItemSelectNone.setVisible(true);
            } else {
                contextMenuItemSelectAll.setVisible(true);
                contextMenuItemSelectNone.setVisible(false);
            }
        }
    }

    /**
     * Subclasses can override this to inflate a different action-mode menu.
     */
    protected void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_collection_multiselect, menu);
    }

    /**
     * The first switch checks connectivity for every item except select-all and select-none. When
     * offline it shows a toast, ends the action mode and returns false before any action runs.
     */
    protected boolean onActionItemClicked(ActionMode mode, MenuItem item, SelectionHelper selection) {
        switch (item.getItemId()) {
            case R.id.menuid_multiselect_selectall:
            case R.id.menuid_multiselect_selectnone:
                // No need to check for connectivity in those cases
                break;
            default:
                if (!PlatformLocator.getResources().isOnline()) {
                    ScreenContext activity = (ScreenContext) getContainerActivity();
                    ScreenNavigator displayManager = Controller.getInstance().getUiState();

                    displayManager.showToast(activity,
                            strings.lookup("no_connection_toast"));
                    mode.finish();
                    return false;
                }
        }
        switch (item.getItemId()) {
            case R.id.menuid_multiselect_download:
                // The selected indexes are copied into a new list before being handed to the save
                // action; the mode then ends.
                List list = selection.getSelectedIndexes();
                SaveToDeviceAction saveToDeviceAction = new SaveToDeviceAction();
                saveToDeviceAction.saveToDevice(new ArrayList<>(list), collection, (ScreenContext) getContainerActivity());
                mode.finish();
                return true;
            case R.id.menuid_multiselect_selectall:
                selection.selectAll();
                return true;
            case R.id.menuid_multiselect_selectnone:
                selection.clearSelection();
                return true;
            default:
                // Unknown items end the action mode and are reported as not handled.
                mode.finish();
                break;
        }
        return false;
    }



    /**
     * Selection helper that rebinds the whole recycler after select-all or clear, and keeps the
     * title and the action-mode menu in step with each selection change.
     */
    protected class MultiSelectAdapter extends SelectionHelper {

        /**
         * Callback of the current action mode; updateMenuItems applies changes to its menu.
         */
        MultiSelectCallback callback;

        MultiSelectAdapter(CollectionSource source, ItemClickListener itemClickListener) {
            super(source, itemClickListener);
        }

        /**
         * Does nothing until the action mode has created its menu. The count comes from the outer
         * selection field, which holds this helper once createSelectionHelper has run.
         */
        private void updateMenuItems() {
            if (callback != null && callback.getMenu() != null) {
                Menu menu = callback.getMenu();

                int selectedCount = selection.getSelectedCount();
                updateMenu(menu, selectedCount);
            }
        }

        private void notifyAdapterChanged() {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void clearSelection() {
            super.clearSelection();
            notifyAdapterChanged();
        }

        @Override
        public void selectAll() {
            super.selectAll();
            notifyAdapterChanged();
        }

        @Override
        protected void onSelectionChanged() {
            super.onSelectionChanged();
            // update the title with the selection count
            updateTitle();
            // update the visibility of the menu items
            updateMenuItems();
        }

        /**
         * true makes a fresh callback and starts a support action mode, which needs the container
         * to be a ScreenBasicFragmentActivity. false ends any active mode, drops the callback and
         * clears the selection.
         */
        @Override
        public void setSelectionMode(boolean canSelectMultiple) {
            super.setSelectionMode(canSelectMultiple);
            if (canSelectMultiple) {
                callback = new MultiSelectCallback() {
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // actionMode is nulled before the recursive setSelectionMode(false), so
                        // that call skips finishing a mode that is already closing and only clears
                        // the selection.
                        actionMode = null;
                        setSelectionMode(false);
                        super.onDestroyActionMode(mode);
                    }
                };
                ((ScreenBasicFragmentActivity) getContainerActivity()).startSupportActionMode(callback);
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    callback = null;
                }
                clearSelection();
            }
        }
    }

    /**
     * Keeps the action mode's menu for updateMenuItems and publishes the mode to actionMode.
     */
    private class MultiSelectCallback extends BusNotifiedActionModeCallback2 {

        private Menu menu;

        public Menu getMenu() {
            return menu;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Menu and mode are stored before updateTitle so the title goes to the action mode.
            // Returning true lets the mode start.
            this.menu = menu;
            actionMode = mode;

            MenuInflater menuInflater = mode.getMenuInflater();
            inflateMenu(menuInflater, menu);

            updateTitle();
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delegates to the overridable outer method, passing the current selection helper.
            return CollectionFragmentBase.this.onActionItemClicked(mode, item, CollectionFragmentBase.this.selection);
        }
    }

    /**
     * Returns when the fragment is detached. On the UI thread it sets the action mode title if a
     * mode is active, else the action bar title. actionMode is read inside the runnable so the
     * mode current at run time is used.
     */
    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        ActionBar supportActionBar = activity.getSupportActionBar();
        runOnUiThread2(() -> {
            ActionMode mode = actionMode;
            if (mode != null) {
                mode.setTitle(buildTitle(true));
            } else {
                if (supportActionBar != null) {
                    supportActionBar.setTitle(buildTitle(false));
                }
            }
        });
    }

}
