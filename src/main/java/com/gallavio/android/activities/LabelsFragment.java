/*
 * Shows a source's labels in a RecyclerView as a list or a grid, chosen from fragment arguments,
 * with empty and loading placeholders, an options menu for creating labels and an optional
 * multi-select mode for merging them. onCreate resolves the source plugin and builds the
 * LabelsViewController, and onCreateView then builds the adapter and layout manager from it, so
 * the controller must exist before any view work. A tapped label goes through selectLabel: it
 * toggles selection while an ActionMode is open, notifies any LabelListener host, and otherwise
 * opens the label. Create, add-to and set-cover flows start the item picker activity and keep the
 * affected label in pendingLabel until onActivityResult consumes it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.gallavio.android.source.SQLSourcePlugin;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;
import app.montage.MontagePlayer;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Flushable;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.browse.ThumbnailRecyclerAdapter;
import com.gallavio.android.castdialog.MenuCastHelper;
import com.gallavio.android.controller.ListViewFactoryMapper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubCallback;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.LabelListener;
import com.gallavio.client.ui.ProgressCallback;
import com.gallavio.client.ui.ProgressDialogScreen;
import com.gallavio.client.ui.ResumableScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.functional.ValueConsumer;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.android.AndroidDataUtils;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.util.AppLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LabelsFragment
        extends BaseFragment
        implements SelectionView, LabelActionsView, LabelsViewController.LabelSelectionListener, ResumableScreen, ProgressCallback, Flushable {

    /**
     * Bundle key that keeps pendingLabel across recreation while the item picker activity is open.
     */
    private static final String STATE_PARAM_LABEL_ID_FOR_PICK_ACTION =
            "LabelsFragmentSTATE_PARAM_LABEL_ID_FOR_PICK_ACTION";

    /**
     * Request codes for startActivityForResult; onActivityResult maps each one back to a create,
     * cover or add-to step.
     */
    private static final int ACTIVITY_CREATE_LABEL = 2;
    private static final int ACTIVITY_PICK_ITEMS = 3;
    private static final int ACTIVITY_ADD_TO_LABEL = 4;

    protected Controller appController;
    protected LabelsViewController labelsController;
    protected BaseSyncSource source;
    protected ExternalServiceStore services;
    /**
     * Set from the EXTRA_IS_LABEL_PICKER argument and again by notifyTarget when a host listens
     * for labels; while true, tapped labels are reported to the host but not opened.
     */
    protected boolean labelPicker = false;
    protected RecyclerView recyclerView;

    private ThumbnailRecyclerAdapter adapter;
    private android.view.View.OnLayoutChangeListener layoutChangeListener;

    private int thumbnailSize;

    private ViewGroup emptyViewContainer;
    /**
     * Origin names from the arguments; the create-label menu is added only if one of them parses
     * to the DEFAULT origin.
     */
    private String[] origins;
    /**
     * Label whose picker request is in flight; onActivityResult reads it and then clears it, and
     * it is saved in the instance state.
     */
    private Label pendingLabel = null;
    private ViewGroup loadingView;
    /**
     * Non-null exactly while multi-select is active; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    /**
     * Re-evaluates the empty placeholder whenever the adapter reports a full data change.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }
    };

    /**
     * Builds the callback for the multi-select action bar, whose only action merges the selected
     * labels.
     */
    private ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.labels_multiselect_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            // Passes the selected label ids to the controller; the controller reports completion
            // through closeActionMode, which ends multi-select only when finished is true, and its
            // messages go through showMessage.
            protected boolean mergeSelectedLabels(final ActionMode mode) {
                ValueConsumer<String> showMessage = LabelsFragment.this::showMessage;
                ValueConsumer<Boolean> closeActionMode = (finished) -> {
                    if (finished && LabelsFragment.this.actionMode != null) {
                        LabelsFragment.this.actionMode.finish();
                    }
                };
                return labelsController.mergeLabels(adapter.getSelectedIds(), closeActionMode, showMessage);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return switch (item.getItemId()) {
                    case R.id.menu_merge_labels -> mergeSelectedLabels(mode);
                    default -> false;
                };

            }

            // Ending the action mode clears every selection and resets actionMode, so selectLabel
            // goes back to opening labels.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.clearSelection();
                actionMode = null;
            }
        };
    }

    /**
     * Minimum grid cell width in pixels, taken from the arguments or else the search-suggestion
     * thumbnail dimension read in onCreate.
     */
    private int getMinCellSize() {
        return getArguments().getInt("EXTRA_LAYOUT_MIN_CELL_SIZE", thumbnailSize);
    }

    /**
     * Fills the loading placeholder's title and image when those views are present in the layout.
     */
    private void updateLoadingPlaceholder() {
        final TextView title = (TextView) loadingView.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if (title != null) {
            title.setText(labelsController.getLoadingText());
        }
        final ImageView image =
                (ImageView) loadingView.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (image != null) {
            image.setImageResource(getPlaceholderImage());
        }
    }

    /**
     * Multi-select is enabled only by an explicit true EXTRA_LABELS_SUPPORT_MULTISELECT argument;
     * missing arguments mean no multi-select.
     */
    private boolean isMultiselectSupported() {
        final Bundle arguments = getArguments();
        return arguments != null
                && arguments.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Shows the add-label tip only for an empty list.
     */
    private void updateAddLabelTip() {
        // show the tip only when the current screen shows this source
        final boolean isCurrentSource =
                !(getAppCompatActivity() instanceof ProgressDialogScreen) || ((ProgressDialogScreen) getAppCompatActivity()).getProgress() == source.getId();

        if (isEmpty() && isCurrentSource) {
            final JITTipsController.Tip[] tips = {JITTipsController.Tip.LABELS_FRAGMENT_ADD_LABEL};
            final JITTipsController jitTipsController = new JITTipsController();
            // A pending tooltip is cancelled before the new tip is requested.
            jitTipsController.cancelPendingTooltip();
            jitTipsController.showTips(getAppCompatActivity(), JITTipsController.TipTag.LABELS, tips, source);
        }
    }

    /**
     * Number of columns that fit the width, never below one; for example width 1080 with a 300 px
     * minimum gives 3, and width 200 gives 0, raised to 1.
     */
    private int computeSpanCount(int width) {
        return Math.max(1, width / getMinCellSize());
    }

    /**
     * Only grid layouts have a span count; list layouts return at once.
     */
    private void updateGridSpanCount() {
        final boolean isGrid = "GRID".equals(
                getArguments().getString("EXTRA_LAYOUT_TYPE"));
        if (!isGrid) {
            return;
        }

        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Posted so the width is read on the view's thread after the current layout pass rather
        // than during it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.setSpanCount(computeSpanCount(layoutManager.getWidth()));
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the placeholder keeps its place in the layout when
     * hidden.
     */
    private final void updateEmptyView() {
        if (isEmpty()) {
            emptyViewContainer.setVisibility(View.VISIBLE);
        } else {
            emptyViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return labelPicker;
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * The EXTRA_LABELS_PROVIDER_TYPE argument, LABELS_LIST by default, picks the factory that
     * builds the adapter; shouldLoad decides whether that adapter loads data.
     */
    protected ThumbnailRecyclerAdapter createLabelsAdapter() {
        final Bundle args = getArguments();
        final String labelsType = args.getString("EXTRA_LABELS_PROVIDER_TYPE",
                "LABELS_LIST");
        return ListViewFactoryMapper.forViewType(labelsType)
                .createView((ScreenContext) getPayload(), labelsController, source, shouldLoad());
    }

    /**
     * Builds the controller for this source and configures it from the optional arguments; it
     * needs source and origins, so onCreate calls it only after setting them.
     */
    protected LabelsViewController createLabelsController() {
        final FamilyHubCallback montagePlayer = MontagePlayer.createForFragment(this);
        final LabelsViewController labelsController = new LabelsViewController(
                this, source, Controller.getInstance(), getPayload(), origins, montagePlayer);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE", false)) {
                // EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE set to true turns on withRefreshing.
                labelsController.withRefreshing();
            }

            if (arguments.containsKey("EXTRA_EXCLUDED_LABEL_ID")) {
                // The long stored under EXTRA_EXCLUDED_LABEL_ID is passed on to setUpdateTime.
                labelsController.setUpdateTime(arguments.getLong("EXTRA_EXCLUDED_LABEL_ID"));
            }

            // Retrieve order by from the bundle
            final HashMap<String, Boolean> orderBy =
                    (HashMap<String, Boolean>) arguments.getSerializable(
                            "EXTRA_ORDER_BY");

            if (orderBy != null) {
                // The sort order is copied into a LinkedHashMap, whose order is the iteration
                // order of the deserialized map.
                labelsController.withSortOrder(new LinkedHashMap<>(orderBy));
            }
        }

        return labelsController;
    }

    /**
     * EXTRA_LAYOUT_TYPE GRID gives a three-column grid that is later resized from the view width;
     * any other value, or none, gives a vertical list.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        final String layoutType = getArguments().getString("EXTRA_LAYOUT_TYPE",
                "LIST");
        switch (layoutType) {
            case "GRID":
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3) {
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        return false;
                    }
                };
                // Items of the two listed view types take a whole row; every other item takes one
                // cell, so with four columns such an item uses 4 spans and a label uses 1.
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        final int viewType = getAdapter().getItemViewType(position);
                        if (viewType == 11111111
                                || viewType == 22222222) {
                            return gridLayoutManager.getSpanCount();
                        } else {
                            return 1;
                        }
                    }
                });
                return gridLayoutManager;
            case "LIST":
            default:
                // Both layout managers turn off predictive item animations.
                return new LinearLayoutManager(getContext()) {
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        return false;
                    }
                };
        }
    }

    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Asks the UI state whether a connection is available, passing the no_connection_toast
     * message.
     */
    protected boolean isConnectionAvailable() {
        return appController.getUiState().checkConnection(
                (ScreenContext) getPayload(),
                appController.getCoreServices().lookup("no_connection_toast"));
    }

    protected boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }

    /**
     * Result handed to the adapter factory as its load flag.
     */
    protected boolean shouldLoad() {
        return labelsController.canSendMail(source, services, labelPicker);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts once the host activity exists, after onCreate and onCreateView have built
        // the controller and adapter.
        labelsController.refreshAll();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are applied; each request code reads the picked ids from the
        // AndroidPickItemsFromSource_itemIds extra.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_CREATE_LABEL:
                    // A new label gets the picked items; onItemsPicked also clears pendingLabel.
                    long[] itemIds = intent.getExtras().getLongArray("AndroidPickItemsFromSource_itemIds");
                    onItemsPicked(itemIds);
                    break;
                case ACTIVITY_PICK_ITEMS:
                    itemIds = intent.getExtras().getLongArray("AndroidPickItemsFromSource_itemIds");
                    // A cover pick is started with isSingleItem, so only the first id is used.
                    labelsController.saveLabelForSource(itemIds[0], pendingLabel);
                    break;
                case ACTIVITY_ADD_TO_LABEL:
                    itemIds = intent.getExtras().getLongArray("AndroidPickItemsFromSource_itemIds");
                    labelsController.addItemsToLabel(ViewUtils.toLongVector(itemIds), pendingLabel, false);
                    break;
            }
        }

        // The controller sees every result, including cancelled ones and codes it does not start
        // itself.
        labelsController.onActivityResult(requestCode, resultCode, intent);

        // Once the result is processed, we reset the pending operation
        pendingLabel = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("LabelsFragment", "onCreate");
        }

        final AppInitializer appInitializer =
                AppInitializer.getInstanceForContext(getActivity());
        appController = appInitializer.getController();

        // An empty Bundle stands in for missing arguments, so the key checks below cannot throw on
        // null.
        final Bundle args = (getArguments() != null) ? getArguments() : new Bundle();

        // Without the plugin id nothing else is initialised and source and labelsController stay
        // unset.
        if (!args.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            AppLogger.error("LabelsFragment", "Source plugin id param not found");
            return;
        }

        thumbnailSize = getContext().getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
        labelPicker = args.getBoolean("EXTRA_IS_LABEL_PICKER", false);
        origins = args.getStringArray("EXTRA_LABELS_VIEW_ORIGINS");

        final int refreshableId = args.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        // The source must be resolved before createLabelsController, which passes it to the
        // controller.
        source = appInitializer.getPluginManager().getSource(refreshableId);
        labelsController = createLabelsController();

        services = appInitializer.getController().getServices();
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only screens whose origins include DEFAULT get the labels menu.
        if (!hasDefaultOrigin(origins)) {
            return;
        }

        // If another fragment has already inflated the add-label item, the menu is not inflated a
        // second time.
        if (menu.findItem(R.id.menuid_addlabel) != null) {
            return;
        }

        inflater.inflate(R.menu.menu_labels_view, menu);

        // The create item's title is a message filled with the source name.
        menu.findItem(R.id.menuid_label_create)
                .setTitle(appController.getCoreServices().getFallbackMessage(
                        "labels_view_menu_create", source.getName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the adapter is built in setupRecyclerView before the empty view reads it,
        // and loadingView must be found before setChecked uses it.
        View ret = inflater.inflate(R.layout.fralabels, container, false);
        setupRecyclerView(ret);
        emptyViewContainer = (ViewGroup) ret.findViewById(R.id.actlabel_emptyview);
        setupEmptyView(emptyViewContainer);
        loadingView = (ViewGroup) ret.findViewById(R.id.sourceviewloadingplaceholder);
        updateLoadingPlaceholder();
        setChecked(labelsController.isEmptyAndOnline());
        return ret;
    }

    @Override
    public void onDestroy() {
        // Listeners and the observer are removed and the controller released before the adapter is
        // detached, so no callback reaches a torn-down list.
        getAdapter().unregisterAdapterDataObserver(adapterObserver);
        recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        labelsController.release();
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (adapter != null) {
            // Swapping in a null cursor detaches the adapter from its data; labelPicker is reset
            // for the next host.
            adapter.changeCursor(null);
        }
        labelPicker = false;
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every menu item counts as handled here.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuid_label_create: {
                // A new label starts with id -1 and an empty name; showAddLabelDialog treats id -1
                // as a label to create rather than rename.
                Label emptyLabel = new Label(-1L, "");
                // The label type comes from the source's media types and is set only when one
                // category matches.
                String labelType = Labels.categoryFromTypes(source.getMediaTypes());
                if (labelType != null) {
                    emptyLabel.setLabelType(labelType);
                }
                showAddLabelDialog(emptyLabel);
                break;
            }
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem mi;
        for (int i = 0; i < menu.size(); i++) {
            mi = menu.getItem(i);
            // Cast items follow platform cast support; all other items are hidden except
            // add-label, and create-label when the source is a SQLSourcePlugin that supports
            // labels.
            if (MenuCastHelper.isCastMenuItem(mi)) {
                mi.setVisible(PlatformLocator.getResources().isCastSupported());
            } else if (mi.getItemId() != R.id.menuid_addlabel
                    && !(mi.getItemId() == R.id.menuid_label_create && source instanceof SQLSourcePlugin && ((SQLSourcePlugin) source).supportsLabels())) {
                mi.setVisible(false);
            }
        }

        updateAddLabelTip();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading view is shown while the controller reports the list as empty and online.
        setChecked(labelsController.isEmptyAndOnline());
        updateAddLabelTip();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending picker request is saved; with nothing pending the key is absent and
        // onViewStateRestored leaves pendingLabel as it is.
        if (pendingLabel != null) {
            outState.putSerializable(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION, pendingLabel);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION)) {
            pendingLabel =
                    (Label) savedInstanceState.getSerializable(
                            STATE_PARAM_LABEL_ID_FOR_PICK_ACTION);
        }
    }

    private void showMessage(String message) {
        PlatformLocator.getScheduler().showMessage((ScreenContext) getPayload(), message);
    }

    /**
     * Starts multi-select with the given label selected; returns false when multi-select is not
     * enabled or the fragment has no activity.
     */
    public boolean startMultiselect(Label label) {
        if (!isMultiselectSupported()) {
            return false;
        }
        // An already open action mode is reused, so a second long-press only toggles one more
        // label.
        if (actionMode == null) {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) {
                return false;
            }
            actionMode = activity.startSupportActionMode(createActionModeCallback());
        }
        // With the action mode now set, selectLabel toggles the label instead of opening it.
        selectLabel(label, false);
        return true;
    }

    /**
     * Case-insensitive name check over the adapter's cursor; for example "trip" matches an
     * existing "Trip", and no cursor means no match.
     */
    public boolean hasLabelNamed(String label) {
        final Cursor cursor = adapter.getCursor();
        if (cursor == null) {
            return false;
        }

        // Starts at the first row; for an empty cursor isAfterLast is true and the loop is
        // skipped.
        cursor.moveToFirst();
        // Iterate on each cursor element
        if (!cursor.isAfterLast()) {
            do {
                // Read the name of the current label
                final String name = AndroidDataUtils.getCurrentLabel(cursor).getName();
                if (name.equalsIgnoreCase(label)) {
                    return true;
                }
            } while (cursor.moveToNext());
        }
        return false;
    }

    @Override
    public void flush() {
        AnalyticsRegistry.monitor.logEvent(Event.SCREEN_ALBUM_VIEW);
    }

    @Override
    public void setChecked(final boolean loading) {
        if (loadingView == null) {
            AppLogger.debug(LabelsFragment.class.getSimpleName(),
                    "no loading view found, unable to set visibility");
            return;
        }

        // Posted to the view so the change is applied on its thread, whatever thread calls this.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
                AppLogger.debug(LabelsFragment.class.getSimpleName(),
                        "update loading view: loading is " + loading +
                                " setting visibility to " + (loading ? "Visible" : "Gone"));
            }
        });
    }

    protected void openLabel(Label label, boolean sendAnalytics) {
        final Controller controller = Controller.getInstance();
        controller.getUiState().openLabel(label, sendAnalytics);
    }

    /**
     * Toggles one label; when the selection count drops to 0 the action mode finishes, which
     * clears the selection, and otherwise the title shows the count and the menu is refreshed.
     */
    private void updateSelection(Label label) {
        adapter.toggleSelection(label.getId());
        final int checkedItemCount = adapter.getSelectionCount();
        if (checkedItemCount == 0) {
            actionMode.finish();
        } else {
            String actionBarText = Controller.getInstance().getCoreServices().getMessageForVariant(
                    "actionbar_items_selected", checkedItemCount);
            actionMode.setTitle(actionBarText);
            actionMode.invalidate();
        }
    }

    /**
     * Wires the RecyclerView: adapter, controller selection listener, layout manager, a layout
     * listener for grid resizing and the empty-view observer.
     */
    protected void setupRecyclerView(final View vw) {
        recyclerView = (RecyclerView) vw.findViewById(R.id.actlabel_list);
        adapter = createLabelsAdapter();

        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(getAdapter());
        labelsController.setSelectionListener(this);
        recyclerView.setLayoutManager(createLayoutManager());
        layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // An all-zero frame means the view has not been laid out yet, so there is no width to
            // compute columns from.
            if ((left == 0) && (top == 0) && (right == 0) && (bottom == 0)) {
                return;
            }

            // Only adjust number of columns in grid mode when the total width
            // of the RecyclerView changes (ie when the layout actually changes,
            // for example from portrait to landscape or in multiwindow mode).
            if ((left != oldLeft) || (right != oldRight)) {
                updateGridSpanCount();
            }
        };
        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
        getAdapter().registerAdapterDataObserver(adapterObserver);
    }

    /**
     * Origins that fail to parse are skipped rather than failing the check; for example ["bad",
     * DEFAULT] still gives true.
     */
    private boolean hasDefaultOrigin(String[] origins) {
        for (String o : origins) {
            try {
                Labels.Origin origin = Labels.Origin.from(o);
                if (origin.equals(Labels.Origin.DEFAULT)) {
                    return true;
                }
            } catch (Labels.Origin.InvalidOriginException ex) {
                // ignore invalid origins
            }
        }
        return false;
    }

    /**
     * Inflates the large placeholder into the container and fills it from the controller; the
     * extra line is shown only when the controller returns a subtitle.
     */
    private void setupEmptyView(ViewGroup viewGroup) {
        View.inflate(getAppCompatActivity(), R.layout.vwsourceviewplaceholderbig, viewGroup);

        final TextView title = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblTitle);
        final TextView placeholder = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        final TextView placeholderExtra = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblPlaceholderExtra);
        final ImageView image = (ImageView) viewGroup.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);


        title.setText(labelsController.getEmptyTitle());
        placeholder.setText(labelsController.getEmptyText());
        String extra = labelsController.getSubtitle();
        if (extra != null) {
            placeholderExtra.setVisibility(View.VISIBLE);
            placeholderExtra.setText(extra);
        }
        image.setImageResource(getPlaceholderImage());
    }

    /**
     * Receives a new cursor from the controller, possibly off the UI thread.
     */
    @Override
    public void selectItem(RecordCursor cursor) {
        if (getActivity() != null) {
            // Dispatch the operation on the UI thread and return.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // changeCursor runs on the UI thread; if the adapter or activity is
                        // already gone the cursor is closed so it is not left open.
                        adapter.changeCursor(((CursorUtils) cursor).getCursor());
                    } else {
                        cursor.close();
                    }
                }
            });
        } else {
            cursor.close();
        }
    }

    /**
     * Asks for a label name and then renames an existing label or starts creating a new one.
     */
    public void showAddLabelDialog(Label label) {
        // Connectivity is checked before the dialog opens and again on confirm, since it can drop
        // while the dialog is open.
        if (!isConnectionAvailable()) {
            return;
        }

        final MessageResolver messages = appController.getCoreServices();
        PlatformLocator.getScheduler().showInputDialog(
                getActivity(),
                messages.getFallbackMessage(
                        "add_to_label_picker_add_label_dialog_title",
                        source.getName()),
                label.getName(),
                false,
                messages.lookup("dialog_ok"),
                labelName -> {
                    if (!isConnectionAvailable()) {
                        return;
                    }

                    // The name is trimmed first, so "  Trip  " is saved as "Trip" and a blank
                    // entry is rejected as empty.
                    final String trimmedName = labelName.trim();
                    if (trimmedName.isEmpty()) {
                        appController.getUiState().showMessage(
                                messages.getFallbackMessage(
                                        "add_to_label_picker_add_label_empty_name",
                                        source.getName()));
                        return;
                    }

                    // A name already shown in the list, compared ignoring case, is rejected.
                    if (hasLabelNamed(trimmedName)) {
                        appController.getUiState().showMessage(
                                messages.getFallbackMessage(
                                        "add_to_label_picker_add_label_already_exists",
                                        source.getName()));
                        return;
                    }
                    label.setName(trimmedName);

                    // A label with a real id is renamed through the controller; id -1 means a new
                    // label whose items are picked next.
                    if (label.getId() != -1) {
                        // The label exists and we are changing the name.
                        labelsController.getLink(label);
                    } else {
                        launchPickItems(label, LabelActionsView.LaunchPickItemOptions.CREATE);
                    }
                },
                messages.lookup("dialog_cancel"),
                null);
    }

    @Override
    public void launchPickItems(Label label, LabelActionsView.LaunchPickItemOptions option) {
        BaseSyncSource sourcePlugin;

        // Creation always uses this fragment's source; other options look up the label's own
        // source plugin and fall back to this one when none is found.
        if (LabelActionsView.LaunchPickItemOptions.CREATE.equals(option)) {
            sourcePlugin = this.source;
        } else {
            sourcePlugin = appController.getLabels().getSourcePluginForLabel(appController.getContentStore(), label);
            if (sourcePlugin == null) {
                sourcePlugin = this.source;
            }
        }

        int requestCode = 0;
        String title;
        String doneActionMessage;
        this.pendingLabel = label;

        AndroidPickItemsFromSource.Config requestConfiguration;
        final Intent intent = new Intent(getAppCompatActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", sourcePlugin.getId());
        switch (option) {
            case CREATE:
                requestConfiguration = new AndroidPickItemsFromSource.Config();
                doneActionMessage = appController.getCoreServices()
                        .lookup("menu_pick_item_from_source_done_for_labels");
                requestConfiguration.doneActionMessage = doneActionMessage;
                requestCode = ACTIVITY_CREATE_LABEL;
                intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
                break;
            case ADDTO:
                requestConfiguration = new AndroidPickItemsFromSource.Config();
                doneActionMessage = appController.getCoreServices()
                        .lookup("menu_pick_item_from_source_done_for_labels");
                requestConfiguration.doneActionMessage = doneActionMessage;
                requestCode = ACTIVITY_ADD_TO_LABEL;
                intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
                break;
            case SETCOVER:
                title = appController.getCoreServices().lookup("label_picker_title_setcover");
                doneActionMessage = appController.getCoreServices()
                        .lookup("menu_pick_item_from_source_done_for_label_cover");
                requestConfiguration = new AndroidPickItemsFromSource.Config();
                requestConfiguration.isSingleItem = true;
                requestConfiguration.doneActionMessage = doneActionMessage;
                requestConfiguration.pageTitleSupplier = new NameIndexFunction(title);
                requestConfiguration.labelFilter = label.getId();
                requestCode = ACTIVITY_PICK_ITEMS;
                intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
                break;
            // Any other option leaves requestCode 0, and the picker is started without a
            // configuration.
            default:
                break;
        }
        startActivityForResult(intent, requestCode);

    }

    /**
     * Adds the picked ids to the pending label without the flag set, then clears pendingLabel.
     */
    protected void onItemsPicked(long[] itemIds) {
        // Now add the selected items to the label
        labelsController.addItemsToLabel(ViewUtils.toLongVector(itemIds), pendingLabel, false);
        // Once the result is processed, we reset the pending operation
        pendingLabel = null;
    }

    /**
     * The image of the loading and empty placeholders: the source's own placeholder icon.
     */
    private int getPlaceholderImage() {
        // Returned as a drawable resource id for both placeholder images.
        return labelsController.getCustomIndex();
    }

    /**
     * A tapped label: opened, or toggled while labels are being selected.
     */
    @Override
    public void openLabelActions(Label label) {
        selectLabel(label, true);
    }

    /**
     * A plain open always sends analytics.
     */
    @Override
    public void openLabel(Label label) {
        openLabel(label, true);
    }

    /**
     * Both selecting and deselecting go through selectLabel, which toggles during multi-select.
     */
    @Override
    public void onSelectionChanged(Label label, boolean selected) {
        selectLabel(label, selected);
    }

    @Override
    public boolean isSelected(Label label) {
        // False when the adapter is not built yet.
        return adapter != null && adapter.isSelected(label.getId());
    }

    /**
     * The labels page is shown again.
     */
    @Override
    public void onResume2() {
        // Same refresh as onResume: loading view state and add-label tip.
        setChecked(labelsController.isEmptyAndOnline());
        updateAddLabelTip();
    }

    /**
     * During multi-select the label is only toggled; otherwise the host activity and target
     * fragment are told about it, and it is opened only when selection is not enabled.
     */
    public void selectLabel(Label label, boolean sendAnalytics) {
        if (isActionModeActive()) {
            updateSelection(label);
            return;
        }

        notifyTarget(label, getAppCompatActivity());
        notifyTarget(label, getTargetFragment());

        // notifyTarget runs first because it can set labelPicker, which makes a label picked by a
        // host not open.
        if (!isSelectionEnabled()) {
            openLabel(label, sendAnalytics);
        }
    }

    /**
     * Any listener that accepts labels switches the fragment into picker mode before receiving the
     * label.
     */
    private void notifyTarget(Label label, Object listener) {
        if (listener instanceof LabelListener) {
            labelPicker = true;
            ((LabelListener) listener).onLabelSelected(label);
        }
    }

    /**
     * Scrolls to the item whose id matches; with no match position stays 0, so the list goes to
     * the top.
     */
    @Override
    public void onProgress(long id) {
        if (null == recyclerView) {
            return;
        }

        int position = 0;
        final RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        final int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (adapter.getItemId(i) == id) {
                position = i;
                break;
            }
        }
        recyclerView.scrollToPosition(position);
    }
}
