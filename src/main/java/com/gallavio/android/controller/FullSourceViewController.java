/*
 * An Android controller for the full-source media grid that adapts the shared controller to the
 * Android UI. It builds cursors from media data sources using the active filters, and drives a
 * contextual action mode for multi-select: it shows or hides menu items, routes item clicks to
 * delete, share, save, montage, folder and picture-select operations, and logs analytics events.
 * The constructor subscribes to blog and montage feature streams on the main thread and caches two
 * flags that the menu code reads later. Entering multi-select calls startMultiSelect, which starts
 * MultiSelectCallback; that callback stores optionsMenu and the action mode, and
 * onDestroyActionMode clears them.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.FullSourceView;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.ui.filters.FullSourceFilterFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubCallback;
import com.gallavio.client.controller.BlogShareHandler;
import com.gallavio.client.controller.ItemIdArrayQueryResultProvider;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.source.ItemIdList;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.filters.FilterFactory;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.media2.FolderContentsQuery;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.view.FolderItemView;
import com.gallavio.client.ui.view.MediaGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.functional.OptionalValue;
import com.gallavio.media.model.MetadataType;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.BusRegistry;

import app.media.MediaTypePluginRegistry;
import app.montage.MontagePlayer;
import app.di.ServiceFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class FullSourceViewController extends com.gallavio.client.controller.FullSourceViewController {

    private static final String TAG_LOG = "AndroidFullSourceViewController";

    /**
     * Becomes true once the hasBlog stream emits any value, whatever that value is, and is never
     * set back to false. Until then the post-to-blog entry is left out of the share submenu.
     */
    private boolean blogPostSupported      = false;
    /**
     * Holds the latest montage-feature value; it is false until the stream emits and is read when
     * the montage menu item's visibility is decided.
     */
    private boolean montageAvailable       = false;
    /**
     * Present only when the screen is a Fragment and MontagePlayer returns a non-null callback;
     * playMontage and onActivityResult do nothing useful without it.
     */
    private final OptionalValue<FamilyHubCallback> resultListeners;
    /**
     * Menu of the current action mode, handed in by MultiSelectCallback.onCreateActionMode; it
     * stays null until a multi-select action mode has been created.
     */
    protected Menu optionsMenu;


    /**
     * The grid screen this controller drives, as the subclass names it.
     */
    private final MediaGridView screen;

    /**
     * Keeps its own typed reference to the screen so the Android code can test it against
     * FullSourceView, Fragment and the selective-upload screen.
     */
    public FullSourceViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
        this.screen = screen;

        // Only a Fragment screen can host a montage player; for any other screen the optional is
        // empty and montage playback returns false.
        resultListeners = screen instanceof Fragment?
                OptionalValue.ofNullable(MontagePlayer.createForFragment((Fragment)screen)) :
                OptionalValue.empty();

        // The blog interactor is queried only when the server advertises the blog-post feature;
        // otherwise blogPostSupported stays false.
        if (ServiceFactory.createFeaturesHelper().checkFeature(ServerCaps.Feature.BLOGPOST)) {
            ServiceFactory.createBlogInteractor()
                    .hasBlog()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(blogPostSupport -> blogPostSupported = true, DisposableUtils.LOG_ERROR);

        }

        // startWith(false) gives a defined value before the feature check answers, and
        // distinctUntilChanged drops repeats. The work runs on the io scheduler, but the flag is
        // assigned on the main thread, where the menu code reads it.
        new MontagesFeatureCompat()
                .isMontagesEnabled()
                .startWith(Boolean.valueOf(false))
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(montageAvailable -> this.montageAvailable = montageAvailable, DisposableUtils.LOG_ERROR);
    }

    /**
     * Maps each selected id to its record in the data source table, reads the media_type column,
     * and turns it into a plugin label. Labels are de-duplicated in first-seen order and null
     * labels are skipped, so selecting picture, picture, video gives two entries.
     */
    private List<String> collectMediaTypes() {
        List<String> ret = new ArrayList<String>();

        Vector<Long> selectedIds = getSelectedIds();
        for (Long id : selectedIds) {

            StorageRecord record = MediaMetadataUtils.findItem(id, dataSource.getTable());
            int colId = record.getColumnIndex("media_type");
            String mediaType = record.getStringValue(colId);
            mediaType = MediaTypePluginRegistry.findPlugin(mediaType).getLabel();
            if (mediaType != null && !ret.contains(mediaType)) {
                ret.add(mediaType);
            }
        }
        return ret;
    }

    /**
     * Both conditions must hold: the content store's family setting is enabled and the family
     * helper reports an existing family.
     */
    private boolean canPostToFamilyHub(){
        return controller.getContentStore().getFamily().isEnabled() &&
                FamilyHelper.getInstance().hasFamily();
    }

    /**
     * Only logs analytics: one SAVE_TO_DEVICE event per selected item, carrying the data source
     * name and the item's normalized origin. The download itself is started by the caller through
     * moveItems. Screens that are not a FullSourceView log nothing.
     */
    private void saveItemsToDevice() {
        if(!(screen instanceof FullSourceView)) {
            return;
        }
        Vector<Long> selectedIds = getSelectedIds();
        for (Long id : selectedIds) {
            AnalyticsExtras bundle = new AnalyticsExtras();
            bundle.setValue(ExtraKey.ITEM, AnalyticsBundles.Companion.toNameExtraValue(dataSource.getName()));

            String media2Origin = MediaMetadataUtils.getOrigin(MediaMetadataUtils.findItem(id, dataSource.getTable()));
            String normalizedOrigin = AnalyticsBundles.Companion.normalizeSource(media2Origin);
            bundle.setString(ExtraKey.CLOUD, normalizedOrigin);
            AnalyticsRegistry.monitor.logEventWithExtras(Event.SAVE_TO_DEVICE, bundle);
        }
    }

    /**
     * Logs one FAMILYHUB event per distinct media-type label rather than per item; the caller then
     * moves the items with moveSelectedItems.
     */
    private void postItemsToFamilyHub() {
        List<String> selectedMediaTypes = collectMediaTypes();
        for (String mediaType : selectedMediaTypes) {
            AnalyticsExtras bundle = new AnalyticsExtras();
            bundle.setString(ExtraKey.ITEM, mediaType);
            bundle.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_POST);
            AnalyticsRegistry.monitor.logEventWithExtras(Event.FAMILYHUB, bundle);
        }
    }

    /**
     * Supplies the action-mode and action-bar title. On the edit-picture screen it returns one of
     * two localized strings depending on whether anything is selected; every other screen uses the
     * inherited message.
     */
    @Override
    protected String getEmptyMessage() {
        if (screen.getPayload() instanceof AndroidEditPictureAccountScreen) {
            if (selectedIds.isEmpty()) {
                return controller.getCoreServices().lookup("accountsettings_edit_picture_title");
            } else {
                return controller.getCoreServices().lookup("accountsettings_edit_picture_title_picture_selected");
            }
        } else {
            return super.getEmptyMessage();
        }
    }

    /**
     * Queries a proxy from the source factory with the folder and search filters and returns the
     * wrapped cursor. The proxy is closed whatever the outcome, and a failing close is swallowed
     * so it cannot replace the result. An IOException is logged and gives null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Cursor createCursor() {
        FolderContentsQuery dataSource = getSourceFactory().createProxy();
        try {
            CursorUtils cursor = (CursorUtils)dataSource.query(getFolderFilter(), getSearchFilter());
            return cursor.getCursor();
        } catch (IOException ex) {
            AppLogger.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                dataSource.close();
            } catch (Exception ex) {
                // Ignore: the close can fail
            }
        }
        return null;
    }

    /**
     * The filter factory receives this controller, the thumbnail renderer, and the customization
     * and controller singletons.
     */
    @Override
    protected FilterFactory createFilterFactory(){
        return new FullSourceFilterFactory(this, getThumbnailRenderer(), Controller.getInstance().getCustomization(), Controller.getInstance());
    }

    /**
     * Upload is not offered while the view is narrowed by a label, folder, service or date range
     * filter, as the full source view's menu does.
     */
    public boolean isUploadHidden() {
        return hasLabelFilter() || isFolderFilterActive() || isRootFolderFilter()
                || hasServiceFilter() || hasDateRangeFilter();
    }

    //localization methods
    protected String getAddToLabelText() {
        // The data source name is passed as the detail parameter of the localized string.
        return strings.getMessageWithDetail("multiselect_btnAddToLabel", dataSource.getName());
    }

    protected String getSaveText() {
        return strings.getMessageWithDetail("multiselect_btnSave", dataSource.getName());
    }

    protected String getPostToBlogText() {
        return strings.lookup("blogpost_post_to_blog");
    }

    protected String getPostToFamilyHubText() { return strings.lookup("family_btnPostToFamilyHub"); }

    protected String getRemoveFromLabelText() {
        String itemName = dataSource.getName();
        // Needs a label filter: isSelectionAllowed calls this only when getLabelFilter() is
        // non-null. The label's origin becomes the second format argument.
        String labelName = getLabelFilter().getOrigin();
        return strings.resolveWithFallback("multiselect_btnRemoveFromLabel", new String[] {itemName, labelName});        
    }

    /**
     * Looks items up in the thumbnail renderer's table and returns on the first picture or video.
     * Ids not found there are skipped, so an empty selection, or one made only of missing ids,
     * gives false.
     */
    public boolean containsPictureOrVideo() {
        for(Long id : getSelectedIds()) {
            StorageRecord item = MediaMetadataUtils.findItem(id, getThumbnailRenderer().getTable());
            if( item != null){
                String mediaType = MediaMetadataUtils.getRawMediaType(item);
                if(MetadataType.PICTURE.getName().equals(mediaType)
                        || MetadataType.VIDEO.getName().equals(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ordinary controllers start a support action mode backed by MultiSelectCallback, provided the
     * payload is a ScreenBasicFragmentActivity. ViewHandler controllers have no action mode and
     * instead switch the selective-upload screen's own multi-select flag.
     */
    protected void startMultiSelect(){
        if (!(this instanceof ViewHandler)) {
            if (screen.getPayload() instanceof ScreenBasicFragmentActivity) {
                ScreenBasicFragmentActivity activity = (ScreenBasicFragmentActivity) screen.getPayload();
                activity.startSupportActionMode(new MultiSelectCallback());
            }
        } else {
            AppLogger.debug(TAG_LOG, "entering multi select mode");
            ((AndroidSelectiveUploadScreen) screen.getPayload()).setMultiSelectMode(true);
        }
    }

    /**
     * Passes a copy of the selected ids and the data source to the montage callback. It returns
     * false when there is no callback, so the caller leaves the action mode open.
     */
    protected boolean playMontage() {
        if (resultListeners.isPresent()) {
            return resultListeners.get().onItemsSelected(new ArrayList<>(getSelectedIds()), dataSource);
        } else return false;
    }


    /**
     * Assumes the screen is a FullSourceView and wraps its main RecyclerView adapter as the id
     * list.
     */
    @Override
    protected ItemIdList getItemIdList() {
        RecyclerView.Adapter adapter = ((FullSourceView)screen).getMainAdapter();
        return new RecyclerViewItemSource(adapter);
    }

    /**
     * Hands the selected ids, the data source and the hosting activity to a BlogShareHandler built
     * from the UI navigator and strings.
     */
    protected void postToBlog() {
        ScreenNavigator navigator = controller.getUiState();
        BlogShareHandler shareHandler = new BlogShareHandler(navigator, strings);
        Vector<Long> itemsIds = getSelectedIds();
        shareHandler.shareItems(itemsIds, dataSource, ((FullSourceView)screen).getActivity());
    }

    @Override
    protected SourceQuery createOperationsHelper() {
        // considerAllMedia is true while a label or default filter is active; the provider also
        // gets the data source id and the current view order.
        boolean considerAllMedia = isLabelOrDefaultFilterActive();
        return new AndroidFullSourceQueryResultProvider(dataSource.getId(), considerAllMedia, getViewOrder());
    }        

    @Override
    protected Cursor queryCursor() {
        // Projection and properties are read from the field before the local variable of the same
        // name, declared below, shadows it. From then on in this method, dataSource means the new
        // MediaDataSource.
        String[] projection = dataSource.getProjection();
        Map params = dataSource.getProperties();

        MediaDataSource dataSource = createDataSource();
        try {
            // The debug string is built only when logging at level 2 is enabled, which avoids the
            // concatenation and filter lookups otherwise.
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(TAG_LOG, "Computing metadata with label filter " +
                    (getLabelFilter() == null ? " null " : getLabelFilter().getName()) +
                    ", folder filter " + (getFolderFilter() == null ? " null " : getFolderFilter().getName()) +
                    ", search filter " + (getSearchFilter() == null ? " null " : getSearchFilter()) +
                    ", uploaded only " + isAlreadyUploadedFilterSet());
            }
            String searchString = getSearchFilter();
            // The sort key stays "NONE" unless a FullSourceView has a non-empty search; then the
            // view title is passed as sortBy.
            String sortBy = "NONE";
            if (screen instanceof FullSourceView && searchString != null && !searchString.isEmpty()) {
                sortBy = getViewTitle();
            }

            // The extensions filter is passed as its string form, or null when no extensions
            // filter is set.
            String extensionsFilter = null;
            if (getExtensionsFilter() != null) {
                extensionsFilter = getExtensionsFilter().getExtensionsString();
            }

            // Every filter is passed positionally, so the order here must match the data source's
            // query signature exactly.
            CursorUtils dataSet = (CursorUtils) dataSource.query(
                    projection, params, null, getLabelFilter(), getFolderFilter(), getServiceFilter(),
                    searchString, sortBy, getMediaTypeFilter(), isFavoriteFilterActive(), extensionsFilter,
                    isSharedFilterActive(), getArtistsFilter(), isLocalOnlyFilterSet(), getDateRangeFilter(),
                    isAlreadyUploadedFilterSet());

            // A null result and an IOException both end in a null cursor; the data source is
            // closed in either case.
            if (dataSet == null) {
                return null;
            }

            return dataSet.getCursor();
        } catch (IOException ex) {
            AppLogger.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                dataSource.close();
            } catch (Exception ex) {
                // Ignore: the close can fail
            }
        }
        return null;
    }

    /**
     * With single selection, only the select-all and select-none items are hidden. In multi-select
     * mode, when a menu is attached and the controller is not a ViewHandler, every action item's
     * title and visibility is refreshed from the current selection and filters. Only that branch
     * returns true.
     */
    @Override
    protected boolean isSelectionAllowed() {
        if (isSingleSelection()) {
            // Remove select all / none items
            MenuItem selectItem = optionsMenu.findItem(R.id.menuid_multiselect_selectall);
            if (selectItem != null) {
                selectItem.setVisible(false);
            }
            selectItem = optionsMenu.findItem(R.id.menuid_multiselect_selectnone);
            if (selectItem != null) {
                selectItem.setVisible(false);
            }
        } else {
            if (optionsMenu != null && isMultiSelectModeActive() && !(this instanceof ViewHandler)) {

                boolean selectionExists = (selectedIds.size() > 0);
                // Taken from hasPrevious(); when true, select-none is shown in place of
                // select-all.
                boolean selectionComplete = hasPrevious();

                // save
                MenuItem menuItem = optionsMenu.findItem(R.id.menuid_multiselect_fullsource_download);
                if (menuItem != null) {
                    menuItem.setTitle(getSaveText());
                    menuItem.setVisible(selectionExists);
                }

                // delete
                menuItem = optionsMenu.findItem(R.id.menuid_multiselect_delete);

                if (menuItem != null) {
                    menuItem.setVisible(selectionExists);
                }

                // add to label
                menuItem = optionsMenu.findItem(R.id.menuid_multiselect_addtolabel);
                if (menuItem != null) {
                    menuItem.setTitle(getAddToLabelText());
                    menuItem.setVisible(selectionExists);
                }

                // remove label
                menuItem = optionsMenu.findItem(R.id.menuid_multiselect_removefromlabel);
                if (menuItem != null) {
                    // Shown only with a selection, a label filter and that label's DELETE_LABEL
                    // capability; when hidden, its title is also cleared.
                    boolean visible = selectionExists && getLabelFilter() != null && getLabelFilter().isSupported(Label.Capability.DELETE_LABEL);
                    menuItem.setTitle(visible ? getRemoveFromLabelText() : "");
                    menuItem.setVisible(visible);
                }

                // Play Montage
                menuItem = optionsMenu.findItem(R.id.menuid_multiselect_playmontage);
                if(menuItem != null) {
                    // Hidden for highlight or default-origin labels. It also requires the montage
                    // flag, an available player, and a data source id equal to 2048.
                    boolean disabledFolder = getLabelFilter() != null && (getLabelFilter().isHighlight() || getLabelFilter().isDefaultOrigin());
                    boolean displayMontage =
                            montageAvailable
                            && MontagePlayer.isAvailable()
                            && dataSource.getId() == 2048
                            && !disabledFolder;
                    menuItem.setVisible(displayMontage);
                }

                // Add To Folders
                menuItem = optionsMenu.findItem(R.id.menuid_multiselect_addtofolders);
                if (menuItem != null) {
                    // Needs the server's FOLDERS feature and a selection, and is hidden while a
                    // folder filter is active.
                    boolean folderFilterNotActive = !isFolderFilterActive();
                    menuItem.setVisible(ServiceFactory.createFeaturesHelper().checkFeature(ServerCaps.Feature.FOLDERS) && selectionExists && folderFilterNotActive);
                }

                // select all / select none
                menuItem = optionsMenu.findItem(R.id.menuid_multiselect_selectall);
                MenuItem menuItem2 = optionsMenu.findItem(R.id.menuid_multiselect_selectnone);
                // The two items swap: exactly one of select-all and select-none is visible, and
                // only when both exist in the menu.
                if (menuItem != null && menuItem2 != null) {
                    if (selectionComplete) {
                        menuItem.setVisible(false);
                        menuItem2.setVisible(true);
                    } else {
                        menuItem.setVisible(true);
                        menuItem2.setVisible(false);
                    }
                }

                return true;
            } else if (isMultiSelectModeActive()) {
                // No action-mode menu applies here, so a selective-upload screen refreshes its own
                // multi-select menu; the method still returns false.
                if (this.screen instanceof AndroidSelectiveUploadScreen) {
                    ((AndroidSelectiveUploadScreen) this.screen.getPayload()).updateMultiSelectMenu();
                }
            }
        }
        return false;
    }

    public void setOptionsMenu(Menu optionsMenu) {
        this.optionsMenu = optionsMenu;
    }

    /**
     * Hook run at the end of every exitMultiSelectMode call, whichever branch was taken.
     */
    protected void onExitMultiSelect() {
        // To be implemented by subclasses if necessary
    }

    /**
     * Updates the content of the title bar.
     */
    @Override
    public void updateActionBar() {
        // The host activity comes from the FullSourceView; without it the title is left unchanged.
        final AppCompatActivity activity = (AppCompatActivity)((FullSourceView)screen).getActivity();
        if (activity == null) {
            AppLogger.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        final ActionBar actionBar = activity.getSupportActionBar();
        // The title is applied on the UI thread. ViewHandler controllers set it on the
        // selective-upload screen.
        if (this instanceof ViewHandler) {
            screen.runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    String title = getEmptyMessage();
                    if (screen != null && screen.getPayload() != null) {
                        ((AndroidSelectiveUploadScreen) screen.getPayload()).setScreenTitle(title);
                    }
                }
            });
        } else {
            screen.runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    String title = getEmptyMessage();
                    if (title != null) {
                        // An open action mode takes the title in preference to the action bar; a
                        // null title changes neither.
                        if (currentTask != null) {
                            currentTask.setTitle(title);
                        } else if (actionBar != null) {
                            actionBar.setTitle(title);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onThumbnailClicked(ThumbnailView tv) {
        // For ViewHandler controllers outside multi-select, a plain tap is handled as a long
        // press.
        if (this instanceof ViewHandler && !isMultiSelectModeActive()) {
            onThumbnailLongClicked(tv);
        } else {
            super.onThumbnailClicked(tv);
        }
    }

    @Override
    public boolean onBackPressed2() {

        // Only when the base class handled the back press is the options menu invalidated, so
        // Android rebuilds it for the new state.
        boolean ret = super.onBackPressed2();
        if (ret) {
            FragmentActivity activity = ((FullSourceView)screen).getActivity();
            activity.supportInvalidateOptionsMenu();
        }
        return ret;
    }

    @Override
    protected void onMultiSelectEntered() {
        // The base class updates its multi-select state first; then the Android UI for that mode
        // is started.
        super.onMultiSelectEntered();
        startMultiSelect();
    }

    @Override
    protected void exitMultiSelectMode() {
        if (!(this instanceof ViewHandler)) {
            // Finishing the action mode triggers onDestroyActionMode, which clears the stored mode
            // and the multi-select flag.
            super.exitMultiSelectMode();

            if (currentTask != null) {
                currentTask.finish();
            }

        } else {

            ((AndroidSelectiveUploadScreen)screen.getPayload()).setMultiSelectMode(false);
        }
        onExitMultiSelect();
    }

    /**
     * Action-mode callback that reads and changes the enclosing controller's selection, menu and
     * action mode.
     */
    protected class MultiSelectCallback extends BusNotifiedActionModeCallback2 {

        /**
         * Returns null unless exactly one item is selected and its metadata is found; otherwise it
         * returns that item's thumbnail_path value.
         */
        private String getSingleItemThumbnailPath() {
            String ret = null;
            if (selectedIds.size() == 1) {
                Long item = selectedIds.firstElement();
                StorageRecord metadata = MediaMetadataUtils.findItem(item, getTable());
                if (metadata != null) {
                    int colId = metadata.getColumnIndex("thumbnail_path");
                    ret = metadata.getPathValue(colId);
                }
            }
            return ret;
        }

        // Creation of the action mode: inflates the multi-select menu
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu and mode are stored before inflation so that menu refreshes and title
            // updates can reach them. The edit-picture menu is inflated first, then the shared
            // multi-select menu, so the picture screen shows both sets.
            setOptionsMenu(menu);
            setActionMode(mode);

            MenuInflater inflater = mode.getMenuInflater();
            boolean isPictureSelectMode = (screen.getPayload() instanceof AndroidEditPictureAccountScreen);
            if (isPictureSelectMode) {
                inflater.inflate(R.menu.menu_actionmode_edit_picture_account, menu);
            }
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);

            mode.setTitle(getEmptyMessage());

            // A MULTISELECT event is tracked only for a FullSourceView outside picture-select
            // mode.
            if (screen instanceof FullSourceView && !isPictureSelectMode) {
                screen.trackEvent(Event.MULTISELECT);
            }

            super.onCreateActionMode(mode, menu);
            return true;
        }
        
        // Preparation of the action mode: nothing to update
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed here; visibility
            // is managed by isSelectionAllowed.
            return false;
        }        
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Check network
            switch(item.getItemId()) {
                case R.id.menuid_multiselect_delete:
                    if (!PlatformLocator.getResources().isNetworkAvailable()) {
                        for (Long id : getSelectedIds()) {
                            if (!MediaMetadataUtils.isLocalFile(MediaMetadataUtils.findItem(id, getTable()))) {
                                ScreenContext screenContext = (ScreenContext)screen.getPayload();
                                messenger.showToast(screenContext, strings.lookup("no_connection_toast"));
                                return true;
                            }
                        }
                    }
                    break;
                case R.id.menuid_multiselect_selectall:
                case R.id.menuid_multiselect_selectnone:
                case R.id.menuid_multiselect_play:
                    break;
                default:
                    if (!PlatformLocator.getResources().isNetworkAvailable()) {
                        ScreenContext screenContext = (ScreenContext)screen.getPayload();
                        messenger.showToast(screenContext, strings.lookup("no_connection_toast"));
                        return true;
                    }
                    break;
            }
            // Second pass runs the action; most cases finish the action mode once the work has
            // been handed off.
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_selectall:             next(); return true;
                case R.id.menuid_multiselect_selectnone:            clearSelection(); return true;
                case R.id.menuid_multiselect_delete:                return deleteSelectedItems();
                case R.id.menuid_share_via:                         shareSelectedItems(); mode.finish(); return true;
                case R.id.menuid_get_link:                          sendSelectedItems(); mode.finish(); return true;
                case R.id.menuid_post_to_blog:                      postToBlog(); mode.finish(); return true;
                // Analytics is logged before the items are moved, while the selection is still
                // intact.
                case R.id.menuid_post_to_family:                    postItemsToFamilyHub(); moveSelectedItems(); mode.finish(); return true;
                case R.id.menuid_multiselect_addtolabel:            doMoveSelected(); return true;
                // The mode is finished only when the montage callback accepted the items.
                case R.id.menuid_multiselect_playmontage:           boolean playMontage = playMontage(); if (playMontage) { mode.finish(); } return playMontage;
                case R.id.menuid_multiselect_addtofolders:          emitSelectedIds(); mode.finish(); return true;
                // Qualified with the outer instance so it calls the controller's inherited
                // deleteSelectedItems, not this callback's private method of the same name.
                case R.id.menuid_multiselect_removefromlabel:       FullSourceViewController.this.deleteSelectedItems(); mode.finish(); return true;
                case R.id.menuid_multiselect_fullsource_download:
                    // Logging runs before the count check; with nothing selected it logs nothing,
                    // shows a message and keeps the mode open.
                    saveItemsToDevice();
                    if (getSelectedCount() > 0) {                                 
                        Vector<Long> items = new Vector<Long>(getSelectedIds());
                        moveItems(items);
                        mode.finish();
                        return true;
                    } else {
                        messenger.showMessage(strings.lookup("option_download_selected_with_no_item"));
                        return true;
                    }
                case R.id.menuid_share:
                    // The submenu is cleared and rebuilt on every tap so entries added on an
                    // earlier tap are not duplicated. Blog and family entries are added before the
                    // general share items.
                    MenuItem shareItem = optionsMenu.findItem(R.id.menuid_share);
                    shareItem.getSubMenu().clear();
                    addPostToBlogMenu(shareItem.getSubMenu());
                    addPostToFamilyMenu(shareItem.getSubMenu());
                    com.gallavio.android.ShareMenuBuilder.addShareMenuItems(shareItem, ((FullSourceView)screen).getActivity());
                    return true;
                case R.id.menuid_multiselect_play:
                    // Previews a copy of the selection, using the first selected id as the parent
                    // id.
                    Vector<Long> options = new Vector<Long>(selectedIds);
                    SourceQuery results = new ItemIdArrayQueryResultProvider(options);
                    results.withParentId(options.get(0));
                    Previewer previewer = new Previewer(dataSource, controller);
                    previewer.openItem(results, -1, null);
                    mode.finish();
                    return true;
                case R.id.menuid_selectpicture_confirm:
                    // First create the intent with the result (the thumbnail to display)
                    AndroidEditPictureAccountScreen androidEditPictureAccountScreen = (AndroidEditPictureAccountScreen)screen.getPayload();
                    Intent result = new Intent();
                    result.putExtra("picture_selected_ok", getSingleItemThumbnailPath());
                    androidEditPictureAccountScreen.setResult(11, result);
                    androidEditPictureAccountScreen.finish();
                    return true;
                default:
                    // Unrecognized ids close the mode and report the click as unhandled.
                    mode.finish();
                    return false;
            }
        }

        /**
         * When the player status is 1 or 2 and its current item is selected, a toast is shown and
         * false is returned without prompting. Otherwise the deletion prompt opens; on
         * confirmation the action mode is invalidated on the UI thread and a type-4
         * configuration-change message for the data source is posted to the bus. It returns true
         * even for an empty selection.
         */
        private boolean deleteSelectedItems() {
            if(screen instanceof FullSourceView) {
                screen.trackEvent(Event.DELETE);
            }

            ItemPlayer player = dataSource.getPlayer();
            int playerStatus = player.getStatus();
            if (playerStatus == 2 || playerStatus == 1) {
                Long playingItem = player.getCurrentItem().getItemId();
                if (selectedIds.contains(playingItem)) {
                    ScreenContext screenContext = (ScreenContext) screen.getPayload();
                    messenger.showToast(screenContext, controller.getCoreServices().lookup("open_item_cannot_delete_track_being_played"));
                    return false;
                }
            }

            if (!selectedIds.isEmpty()) {
                // The dialog gets its own copy of the ids, so later changes to the selection do
                // not alter what is deleted.
                Vector<Long> options = new Vector<Long>(selectedIds);
                DeleteDialogController deleteDialogController = new DeleteDialogController(options, 
                                                                dataSource, (ScreenContext)screen.getPayload(), controller);
                deleteDialogController.promptDeletion(new Runnable() {
                    @Override
                    public void run() {
                        screen.runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                if (currentTask != null) {
                                    currentTask.invalidate();
                                }
                            }
                        });
                        Configuration.ConfigurationChangeMessage m = new Configuration.ConfigurationChangeMessage();
                        m.setType(4);
                        m.setSourceContext(dataSource);
                        BusRegistry.post(m);

                    }
                });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the action mode and multi-select flag here runs however the mode ends, including
            // back or programmatic finish.
            setActionMode(null);
            setMultiSelectMode(false);
            // The base callback runs after the controller's state has been cleared.
            super.onDestroyActionMode(mode);
        }
    }

    private void addPostToBlogMenu(SubMenu menu) {
        // Offered only for exactly one selected item that is a picture or video, and only once
        // blog support has been reported.
        if (blogPostSupported && getSelectedCount() == 1 && containsPictureOrVideo()) {
            menu.add(Menu.NONE, R.id.menuid_post_to_blog, Menu.NONE, getPostToBlogText());
        }
    }

    private void addPostToFamilyMenu(SubMenu menu) {
        if (canPostToFamilyHub()) {
            menu.add(Menu.NONE, R.id.menuid_post_to_family, Menu.NONE, getPostToFamilyHubText());
        }
    }

    /**
     * Requires the screen to be a Fragment for its activity. onErrorComplete turns any failure
     * into normal completion, so callers never see an error from this completable.
     */
    @Override
    protected io.reactivex.Completable createCompletable(List<Long> items) {
        AddToFolderHandler addToFolderHandler = new AddToFolderHandler(ServiceFactory.createFolderSapi(),
                PlatformLocator.getRefreshScheduler(), strings, messenger);
        Activity activity = ((Fragment)this.screen).getActivity();
        return new LegacyAddToFolderHandler(addToFolderHandler, messenger, strings)
                .handleLuidAddToFolderWithProgress(activity, items, dataSource).onErrorComplete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to the montage callback; without one they are ignored.
        resultListeners.ifPresent(c -> c.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onFolderClicked(FolderItemView folderView) {
        // After the base class handles the folder click, the options menu is invalidated so the
        // new folder's state is reflected.
        super.onFolderClicked(folderView);
        FragmentActivity activity = ((FullSourceView)(this.screen)).getActivity();

        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void pause() {
        // Only delegates to the base class.
        super.pause();
    }

}
