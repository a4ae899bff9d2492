/*
 * Base fragment for a source's content grid that builds a composite adapter of an optional
 * picture-of-the-day card, a folders section and a media section. Filters from the fragment
 * arguments are applied to its FullSourceViewController, and cursors from the controller update
 * the sections. View state arrives as a stream subscribed in onResume; each state can swap the
 * items cursor, show the animated searching indicator, or post a message. Cursor updates and
 * section toggles are posted to the activity's UI thread and skipped once onDestroy has cleared
 * the adapters. When the list is empty, the controller's filters choose between search-empty,
 * device, view-filter and loading placeholders.
 */
package com.gallavio.android.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.browse.CompositeAdapter;
import com.gallavio.android.activities.browse.CursorRecyclerAdapter;
import com.gallavio.android.activities.browse.DefaultMediaAdapter;
import com.gallavio.android.activities.browse.FolderCursorAdapter;
import com.gallavio.android.activities.browse.MediaMetadataAdapter;
import com.gallavio.android.activities.browse.MosaicAdapter;
import com.gallavio.android.activities.browse.PicOfTheDayAdapter;
import com.gallavio.android.activities.browse.SectionSource;
import com.gallavio.android.activities.browse.ThumbnailGridAdapter;
import com.gallavio.android.activities.browse.TimeframeBucket;
import com.gallavio.android.AppInitializer;
import app.media.MediaTypePluginRegistry;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.FoldersSource;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ProgressDialogScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.MediaGridView;
import com.gallavio.platform.PlatformLocator;
import app.db.SourceContext;
import app.viewstate.FullSourceViewState;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.StringUtils;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.db.SyncStatusKt;

/**
 * The screen to show the contents of the fullsource.
 *
 */
public abstract class FullSourceView extends ThumbnailsGridFragment implements MediaGridView {

    /**
     * Holds the sections in order: the optional picture-of-the-day card, then folders, then media;
     * folders and media start disabled.
     */
    protected CompositeAdapter concatAdapter;
    /**
     * Media section whose concrete type depends on the layout type; nulled in onDestroy, so posted
     * updates check it for null.
     */
    protected CursorRecyclerAdapter mainAdapter;
    protected CursorRecyclerAdapter foldersAdapter;

    /**
     * Set in onCreate from the app instance for the activity; applyArgumentFilters and
     * showEmptyView read from it.
     */
    protected Controller appController;
    /**
     * Activity captured in onCreate; setHomeEnabled uses it to reach the support action bar.
     */
    private AppCompatActivity appCompatActivity;

    /**
     * Shown while the view state reports a search; its image pulses through searchingAnimator.
     */
    private View searchingView;
    private ObjectAnimator searchingAnimator;

    /**
     * True until the host calls setRefreshEnabled.
     */
    private boolean refreshEnabled = true;
    private boolean addButtonVisible;

    private final Object rootFolderTag = new Object(); // Empty-state tag for the devices (root folder) placeholder

    /**
     * A closed cursor is rejected here, but a null cursor still passes and reaches the adapter.
     */
    private void updateMetadata(final Cursor cursor) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidFullSourceView", "updateMetadata");
        }

        if (cursor != null && cursor.isClosed()) {
            AppLogger.error("AndroidFullSourceView","Metadata cursor is closed, view will not be updated");
            return;
        }


        // The adapter is touched only on the UI thread and only while it still exists, since
        // onDestroy nulls it.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if (mainAdapter != null) {
                    try {
                        // A different cursor is swapped in; the same cursor only triggers a
                        // data-set-changed notification.
                        boolean cursorChanged = mainAdapter.getCursor() != cursor;
                        if (cursorChanged) {
                            mainAdapter.changeCursor(cursor);
                        } else {
                            mainAdapter.notifyDataSetChanged();
                        }
                    } catch (Throwable t) {
                        // Errors are logged and not rethrown, so the previous contents stay on
                        // screen.
                        AppLogger.error("AndroidFullSourceView", "Error while updating metadata", t);

                    }
                }
            }
        });
    }

    /**
     * Creates the section provider grouping items by the given ordering key.
     */
    private MediaMetadataAdapter.SectionProvider createSectionProvider(final String key) {
        return new MediaMetadataAdapter.SectionProvider() {
            @Override
            public SectionSource.ItemInfo createSection(StorageRecord storageRecord) {
                Long timestamp = storageRecord.getLong(storageRecord.getFieldIndex(key));
                // For the "uploaded" ordering a missing value counts as timestamp 0, so such
                // records still get a bucket; for any other key a null value yields no section.
                if (timestamp == null && "uploaded".equals(key)) {
                    timestamp = 0l;
                }
                if (timestamp != null) {
                    return new TimeframeBucket(strings, timestamp);
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Generic empty-list tag; showEmptyView replaces it for the device and view-filter
     * placeholders.
     */
    private Object getDefaultPlaceholderTag(){
        return emptyListTag;
    }

    // Applies the filters passed in the fragment arguments to the controller
    private void applyArgumentFilters() {
        // Each recognised key sets one filter on the controller, and absent keys leave filters
        // unchanged. The favorite, shared, local-only and magic-folder keys act only when their
        // value is true, while EXTRA_FILTER_BY_UPLOADED acts whenever the key is present, whatever
        // its value.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("EXTRA_FILTER_BY_LABEL")) {
                getSettings().setLabelFilter(appController.getLabels().getLabelById(arguments.getLong("EXTRA_FILTER_BY_LABEL")));
            }
            if (arguments.getBoolean("EXTRA_FILTER_BY_MAGIC_FOLDER", false)) {
                getSettings().clearFolderFilter();
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                getSettings().setServiceFilter(appController.getServices().getCachedService(arguments.getString("EXTRA_FILTER_BY_SERVICE")));
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                getSettings().setMediaTypeFilter(arguments.getString("EXTRA_FILTER_BY_MEDIA_TYPE"));
            }
            if (arguments.containsKey("FILTER_BY_EXTENSION")) {
                getSettings().setExtensionsFilter((ExtensionsFilter) arguments.getSerializable("FILTER_BY_EXTENSION"));
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_FAVORITE") && arguments.getBoolean("EXTRA_FILTER_BY_FAVORITE")) {
                getSettings().setFavoriteFilter(true);
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_SHARED") && arguments.getBoolean("EXTRA_FILTER_BY_SHARED")) {
                getSettings().setSharedFilter(true);
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_ARTIST")) {
                getSettings().setArtistsFilter(arguments.getString("EXTRA_FILTER_BY_ARTIST"));
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_LOCAL_ONLY")
                    && arguments.getBoolean("EXTRA_FILTER_BY_LOCAL_ONLY")) {
                getSettings().setLocalOnlyFilter(true);
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_SEARCH")) {
                getSettings().setSearchFilter(arguments.getString("EXTRA_FILTER_BY_SEARCH"));
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_DATERANGE")) {
                getSettings().setDateRangeFilter((DateRange) arguments.getSerializable("EXTRA_FILTER_BY_DATERANGE"));
            }
            if (arguments.containsKey("EXTRA_FILTER_BY_UPLOADED")) {
                getSettings().setAlreadyUploadedFilter();
            }
        }
    }

    @Override
    public void showEmptyState() {
        // Rebuilds the section provider from the current ordering; the cast relies on every media
        // adapter built in createAdapter being a MediaMetadataAdapter.
        if (mainAdapter != null) {
            ((MediaMetadataAdapter) mainAdapter).setSectionProvider(createSectionProvider());
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Picks the media adapter by layout type: Mosaic passes a further argument of 2, Grid uses
        // the thumbnail grid, and any other layout uses the default adapter.
        if (ThumbnailsGridView.LayoutType.Mosaic.equals(getLayoutType())){
            mainAdapter = new MosaicAdapter(
                    MediaTypePluginRegistry.createThumbnailFactory((ScreenContext) getPayload()),
                    getSettings(), createSectionProvider(), getContentMetadata().isAvailable()
                    , 2);
        }else if (ThumbnailsGridView.LayoutType.Grid.equals(getLayoutType())){
            mainAdapter = new ThumbnailGridAdapter(
                    MediaTypePluginRegistry.createThumbnailFactory((ScreenContext) getPayload()),
                    getSettings(), createSectionProvider(), getContentMetadata().isAvailable());
        }else{
            mainAdapter = new DefaultMediaAdapter(
                    MediaTypePluginRegistry.createThumbnailFactory((ScreenContext) getPayload()),
                    getSettings(), createSectionProvider(), getContentMetadata().isAvailable());
        }


        ((MediaMetadataAdapter)mainAdapter).setSectionProvider(createSectionProvider());
        ((MediaMetadataAdapter)mainAdapter).setTable(getSettings().getTable());

        foldersAdapter = new FolderCursorAdapter(getSettings(), getSettings(), getFoldersSource().getTable());
        concatAdapter = new CompositeAdapter();
        // The main screen's gallery opens with the card of the picture of the day.
        if (getMediaSourceId() == 2048 && getActivity() instanceof AndroidMainScreen) {
            PicOfTheDayAdapter picOfTheDayAdapter = new PicOfTheDayAdapter((ScreenContext) getActivity());
            concatAdapter.addSection(picOfTheDayAdapter);
            picOfTheDayAdapter.loadPhotos(picOfTheDayAdapter::notifyDataSetChanged);
        }
        // Folders come before media; both start disabled and are switched on later through
        // setEditMode and setSelectionMode.
        concatAdapter.addSection(foldersAdapter);
        concatAdapter.addSection(mainAdapter);
        concatAdapter.setSectionEnabled(foldersAdapter, false);
        concatAdapter.setSectionEnabled(mainAdapter, false);

        return concatAdapter;
    }

    @Override
    protected Object getEmptyStateTag() {
        // The tag is chosen in priority order: a set search filter gives emptySearchTag, then the
        // root folder filter gives rootFolderTag, then, when hasSearchFilter is true, a non-null
        // view filter's lock. For example, with no search filter set and the root folder filter
        // on, the result is rootFolderTag; with none of these, emptyListTag remains.
        Object tag = emptyListTag;
        if (getSettings().isSearchFilterSet()) {
            tag = emptySearchTag;
        } else if (getSettings().isRootFolderFilter()) {
            tag = rootFolderTag;
        } else if (getSettings().hasSearchFilter()) {
            // if it is a view, fetch the right tag which will allow the correct placeholder to be shown
            ViewFilter filter = getSettings().getViewFilter();
            if (filter != null) {
                tag = filter.getLock();
            }
        }
        // else we should have data, so must be "not ready" right now
        return tag;
    }

    @Override
    public void trackEvent(Event event) {
        getAnalyticsMonitor().logEvent(event);
    }

    @Override
    public void flush() {

        // Shows the host's progress dialog only when the activity implements ProgressDialogScreen;
        // otherwise nothing happens.
        AppCompatActivity activity  = getAppCompatActivity();
        if(activity instanceof ProgressDialogScreen)
        {
            ((ProgressDialogScreen) activity).show2();
        }
    }

    @Override
    public void setSelectionMode(final boolean active) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidFullSourceView", "setMetadataActive: " + active);
        }
        // The toggle runs on the UI thread and is skipped if the composite adapter has been
        // cleared by then.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                CompositeAdapter concatAdapter1 = concatAdapter;
                if (concatAdapter1 != null) {
                    concatAdapter1.setSectionEnabled(mainAdapter, active);
                }
            }
        });

    }

    @Override
    public void setEditMode(final boolean active) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidFullSourceView", "setFoldersActive: " + active);
        }

        CompositeAdapter concatAdapter1 = concatAdapter;
        // Posts a change only when the folders section's presence disagrees with the requested
        // state, and checks the adapter again on the UI thread because onDestroy can clear it in
        // between.
        if (concatAdapter1 !=null && concatAdapter1.hasSection(foldersAdapter) != active) {
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    CompositeAdapter concatAdapter1 = concatAdapter;
                    if (concatAdapter1 != null) {
                        concatAdapter1.setSectionEnabled(foldersAdapter, active);
                    }

                }
            });
        }
    }

    protected MediaMetadataAdapter.SectionProvider createSectionProvider(){
        MediaDataSource source = getSettings().createDataSource();
        // With no ordering this returns null, so the media adapter gets no section provider.
        if(source.getOrdering()!= null){
            return createSectionProvider(source.getOrdering().getField());
        }
        return null;
    }

    protected String getPlaceholderText(){
        // Both placeholder strings are built from resource keys with the source's name as the
        // detail.
        return strings.getMessageWithDetail("source_placeholder_fullview_text",getContentMetadata().getName());
    }
    protected String getPlaceholderTitle(){
        return strings.getMessageWithDetail("source_placeholder_fullview_title",getContentMetadata().getName());
    }
    protected int getPlaceholderImageId(){
        // The source's active icon value is unboxed as a drawable resource id.
        return (Integer) customization.getSourceIconActive(getContentMetadata().getId()).getValue();
    }
    public void setHomeEnabled(boolean enabled){
        // Does nothing before onCreate has captured the activity, or when the activity has no
        // support action bar.
        AppCompatActivity activity = appCompatActivity;
        if(activity!= null){
            ActionBar supportActionBar = activity.getSupportActionBar();
            if(supportActionBar !=null){
                supportActionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }
    }

    protected FoldersSource getFoldersSource(){
       return AppInitializer.getInstanceForContext(getContext()).getController().getContentStore().getFoldersSource();
    }

    public RecyclerView.Adapter getMainAdapter(){
        return mainAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Just pass the method call to the controller
        FullSourceViewController settings = getSettings();
        // The request is forwarded only while a controller is present.
        if (settings != null) {
            settings.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        return getSettings().onBackPressed2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, where applyArgumentFilters reads labels and services
        // through appController; the fragment lifecycle calls onCreate first.
        appController = AppInitializer.getInstanceForContext(getActivity()).getController();

        appCompatActivity = (AppCompatActivity) getActivity();
        setHomeEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        searchingView = view.findViewById(R.id.fullsource_searching);
        View loadingView = view.findViewById(R.id.fullsource_searching_image);
        // Scales the searching image to 1.5 times on both axes over one second, reversing on each
        // repeat so it pulses back and forth.
        searchingAnimator = ObjectAnimator.ofPropertyValuesHolder(loadingView,
                PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.5f));
        searchingAnimator.setDuration(1000);
        searchingAnimator.setInterpolator(new FastOutSlowInInterpolator());
        // Repeat the animation forever
        searchingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        searchingAnimator.setRepeatMode(ValueAnimator.REVERSE);

        // Filters from the arguments are applied on every view creation, after the searching views
        // have been set up.
        applyArgumentFilters();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the adapters cleared, cursor and section updates that are still posted skip their
        // work.
        mainAdapter = null;
        foldersAdapter = null;
        concatAdapter = null;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("AndroidFullSourceView", " Selected menu item " + item.getTitle());
        }

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back, which the controller handles.
                onBackPressed();
                return true;
            case R.id.menuid_layout:
                // The layout dialog receives the current column count.
                getSettings().showLayoutDialog(getColumnCount());
                return true;
            case R.id.menuid_enter_multiselect:
                getSettings().setMultiSelectMode(true);
                return true;
            case R.id.menuid_view_order: {
                getSettings().showViewOrderDialog();
                return true;
            }
            case R.id.menuid_viewconnection: {
                getSettings().openServiceConnectionScreen();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getSettings() != null) {
            // The upload item is hidden when any of the label, folder, root folder, service or
            // date range filters is active; with none active its visibility is left as it is.
            boolean noFilters = !getSettings().hasLabelFilter()
                    && !getSettings().isFolderFilterActive()
                    && !getSettings().isRootFolderFilter()
                    && !getSettings().hasServiceFilter()
                    && !getSettings().hasDateRangeFilter();
            MenuItem menuItem = menu.findItem(R.id.menuid_fullsource_upload);
            if (menuItem != null) {
                 if (!noFilters) {
                     menuItem.setVisible(false);
                }
            }
            boolean disableMultiselect = getSettings().isRootFolderFilter();
            MenuItem multiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
            if (multiselectMenuItem != null) {
                SpannableString s = new SpannableString(multiselectMenuItem.getTitle());
                // The multiselect item is disabled, hidden and greyed when the root folder filter
                // is set or the controller has no items; its title is reset in both cases.
                if (!disableMultiselect && getSettings().getItemCount() != 0) {
                    // do nothing
                } else {
                    multiselectMenuItem.setEnabled(false);
                    multiselectMenuItem.setVisible(false);
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                }
                multiselectMenuItem.setTitle(s);
            }
            MenuItem viewconnectionMenuItem = menu.findItem(R.id.menuid_viewconnection);
            if (viewconnectionMenuItem != null) {
                // The connection item shows only with a service filter outside the root folder.
                if (!getSettings().isRootFolderFilter() && getSettings().hasServiceFilter()) {
                    viewconnectionMenuItem.setVisible(true);
                } else {
                    // remove
                    viewconnectionMenuItem.setVisible(false);
                }
            }
            MenuItem chromecastMenuItem = menu.findItem(R.id.media_route_menu_item_chromecast);
            if (chromecastMenuItem != null) {

                // The cast item's visibility follows whether the platform supports casting.
                chromecastMenuItem.setVisible(PlatformLocator.getResources().isCastSupported());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new subscription is added on every resume and kept in the lifecycle disposables;
        // stream errors are logged instead of thrown.
        getLifecycleDisposables().add(getSettings().getViewStateStream()
                .compose(RxLogUtils.<FullSourceViewState>logAllEvents("AndroidFullSourceView"))
                .subscribe(this::applyViewState, DisposableUtils.LOG_ERROR));
    }

    @Override
    public void runOnUiThread2(Runnable runnable) {
        // Runnables are dropped silently when no activity is attached, so callers cannot rely on
        // them running.
        if (getAppCompatActivity() != null) {
            getAppCompatActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public FullSourceViewController getSettings() {
        // Narrows the controller to FullSourceViewController, which the filter, menu and
        // placeholder logic all rely on.
        return (FullSourceViewController) super.getSettings();
    }

    @Override
    protected void showEmptyView(ViewGroup parent) {
        // Determine if we need to show a placeholder or not
        if (getSettings().isSearchFilterSet()) {
            // A set search filter gets the plain empty view with no placeholder title, text or
            // tag.
            inflateEmptyView(parent);
        } else {
            // Defaults are the full-view title and text, the generic tag and the source's active
            // icon; the branches below override them.
            String title = getPlaceholderTitle();
            String textPlaceholder = getPlaceholderText();
            Object tag = getDefaultPlaceholderTag();
            boolean showLoadingPlaceholder = false;
            int defaultImageId = getPlaceholderImageId();
            int imageId;
            // Place holder must be different when we are in devices folder
            if (getSettings().hasSearchFilter()) {
                // The root folder case shows device text with the portal URL inserted as a link,
                // labelled with the URL minus its scheme.
                if (getSettings().isRootFolderFilter()) {
                    title = strings.lookup("source_placeholder_fullview_device_title");

                    String portalLink = "<a href=\"" + customization.getPortalUrl() + "\">"
                            + StringUtils.removeScheme(customization.getPortalUrl()) + "</a>";
                    textPlaceholder = StringUtils.replaceAllOccurrences(strings.lookup("source_placeholder_fullview_device_text"),
                            "${PORTAL_URL}", portalLink);
                    tag = rootFolderTag;
                    imageId = defaultImageId;
                } else {
                    ViewFilter filter = getSettings().getViewFilter();
                    if (filter != null) {
                        title = filter.getTitle(strings);
                        textPlaceholder = filter.getDescription(strings);
                        // The view filter's count is used as the image resource id, and its lock
                        // becomes the tag.
                        imageId = filter.getCount();
                        tag = filter.getLock();
                    } else {
                        imageId = defaultImageId;
                    }
                }
            } else {
                // Without a search filter, the loading placeholder replaces the regular one while
                // a refresh runs or the source has never synced.
                if (appController.getRefreshTrigger().isRunning()
                        || !SyncStatusKt.hasSyncedAtLeastOnce(getContentMetadata())) {
                    // not ready
                    showLoadingPlaceholder = true;
                    title = strings.lookup("loading_string");
                }
                imageId = defaultImageId;
            }
            // The loading placeholder sets no tag and drops the text; the regular one sets the
            // chosen tag on parent before inflating.
            if (showLoadingPlaceholder) {
                showLoadingPlaceholder(title, defaultImageId, parent);
            } else {
                // set the tag
                parent.setTag(tag);
                // else show the regular placeholder
                showPlaceholderView(title, textPlaceholder, imageId, parent);
            }
        }
    }

    protected void showPlaceholderView(String title, String text, int imageId, ViewGroup parent) {
        // Inflates into parent and then looks up the views through parent, so the ids resolve in
        // the layout just added.
        View.inflate(getAppCompatActivity(), R.layout.vwsourceviewplaceholderbig, parent);

        TextView titleView = (TextView) parent.findViewById(R.id.sourceviewplaceholder_lblTitle);
        titleView.setText(title);

        TextView textView = (TextView) parent.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        textView.setText(text);

        ImageView imgView = (ImageView) parent.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        imgView.setImageResource(imageId);
    }

    protected void showLoadingPlaceholder(String title, int imageId, ViewGroup parent) {
        // A missing title or image view is skipped instead of set.
        View.inflate(getAppCompatActivity(), R.layout.vwsourceviewloadingplaceholder, parent);
        final TextView titleView = (TextView) parent
                .findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
        final ImageView imageView = (ImageView) parent
                .findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (imageView != null) {
            imageView.setImageResource(imageId);
        }
    }

    protected void applyViewState(FullSourceViewState viewState) {

        // Any file to display?
        Cursor localItems = viewState.getItemsCursor();
        // A null items cursor leaves the current media items unchanged.
        if (localItems != null) {
            updateMetadata(localItems);
        }
        // Each searching state shows the indicator and starts the pulse; any other state hides the
        // indicator.
        if (viewState.isSearching()) {
            searchingView.setVisibility(View.VISIBLE);
            searchingAnimator.start();
        } else {
            searchingView.setVisibility(View.GONE);
        }
        // Non-blank messages go to the UI state for display; null or blank ones are ignored.
        if (StringUtils.isNotBlank(viewState.getMessage())) {
            appController.getUiState().showMessage(viewState.getMessage());
        }
    }

    @Override
    public void showItem(final Object item) {
        // Only a cursor is accepted as folder data; anything else is logged and ignored.
        if (!(item instanceof Cursor)) {
            AppLogger.error("AndroidFullSourceView", "Invalid folders: " + item);
            return;
        }
        updateFolders((Cursor) item);
    }

    private void updateFolders(final Cursor cursor) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidFullSourceView", "updateFolders");
        }
        if (cursor != null && cursor.isClosed()) {
            AppLogger.error("AndroidFullSourceView", "Folders data cursor is closed, view will not be updated");
            return;
        }

        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if (foldersAdapter != null) {
                    try {
                        // The folders cursor is always replaced, but the extra notification is
                        // sent only while the composite adapter holds the folders section.
                        foldersAdapter.changeCursor(cursor);
                        if (concatAdapter.hasSection(foldersAdapter)) {
                            // Make sure to follow up with a data set changed
                            foldersAdapter.notifyDataSetChanged();
                        }
                    } catch (Throwable t) {
                        AppLogger.error("AndroidFullSourceView", "Error while updating folders", t);
                    }
                }
            }
        });
    }

    /**
     * The screen that hosts this view.
     */
    @Override
    public Object getContainer() {
        // Returns null when no activity is attached.
        return getAppCompatActivity();
    }

    @Override
    public SourceContext getSourceContext() {
        return getContentMetadata();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Feeds the folders section, not the media section.
        updateFolders(cursor);
    }

    /**
     * Queries the items again.
     */
    @Override
    public void reload(boolean force) {
        // The force flag is ignored; every call asks the controller to refresh.
        getSettings().refresh();
    }

    @Override
    public void scrollToTop() {
        // Runs on the UI thread and is skipped when the list view is gone.
        runOnUiThread2(() -> {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * This view has no pull-to-refresh; the state is kept for the host.
     */
    @Override
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    /**
     * This view has no add button of its own; the state is kept for the host.
     */
    @Override
    public void setAddButtonVisible(boolean visible) {
        addButtonVisible = visible;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public boolean isAddButtonVisible() {
        return addButtonVisible;
    }
}
