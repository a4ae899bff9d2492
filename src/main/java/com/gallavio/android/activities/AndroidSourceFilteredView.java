/*
 * Opens one source's grid, narrowed by the filters passed as intent extras. onCreate reads the
 * source and the optional label, then picks the container: the whole content area, or the layout's
 * fragment container when a subclass gives a layout. It titles the screen from the strongest
 * filter and, on a first start only, places the source's grid fragment there with the filters
 * turned into fragment arguments. A LabelActionsController does the label's work, while the screen
 * answers its calls (rename dialog, item picker, title refresh) and passes picker results back to
 * it. The screen listens for refreshes only between onResume and onPause.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;
import app.messages.MessageResolver;
import app.montage.MontagePlayer;

import com.gallavio.android.ViewUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.LabelActionsController;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.ViewScreen;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.MediaGridView;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.StringUtils;

/**
 * The items of a source that pass a filter: the items of a label (_label), of an external
 * service (_service), of a type (_mediaType, _extensions), the favorites (_favorite), the shared
 * items (_shared) or the items outside the folders (_magicFolder). The source comes in _sourceId;
 * its grid shows the items.
 */
public class AndroidSourceFilteredView extends ScreenBasicFragmentActivity implements ViewScreen, LabelActionsView {

    /**
     * These request codes tell onActivityResult which picker came back: launchPickItems uses this
     * one for adding items and REQUEST_SET_COVER for picking one cover item.
     */
    private static final int REQUEST_ADD_ITEMS = 1;
    private static final int REQUEST_SET_COVER = 2;

    protected Controller appInitializer;
    protected SourceContext source;
    /**
     * -1 means no label filter; onCreate, createFilterArguments and showLoading all test for this
     * same value.
     */
    protected long labelId = -1;
    /**
     * Null when no label filter was passed or the id found no label; the montage action and picker
     * results do nothing then, and the title falls back to the other filters.
     */
    protected Label label;

    private LabelActionsController labelActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appInitializer = Controller.getInstance();
        // Missing extras become an empty bundle, so each lookup below falls back to its default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        source = appInitializer.getContentStore().getSourceById(extras.getInt("_sourceId", 2048));
        labelId = extras.getLong("_label", -1);
        if (labelId != -1) {
            // The label is read before the title is built, since getFilterTitle prefers its name.
            label = appInitializer.getLabels().getLabelById(labelId);
        }

        int containerId = android.R.id.content;
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
            containerId = R.id.common_fragmentcontainer;
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        showUpButton();
        setTitle(getFilterTitle(extras));

        // Built after the source and label id are set, because the presenter receives both;
        // onResume and onPause use it, so it must exist by then.
        labelActions = createAlbumPresenter();

        // After a recreation the fragment manager restores the grid with its arguments, so adding
        // it again would put a second grid in the container.
        if (savedInstanceState == null) {
            Fragment grid = (Fragment) source.getGridView();
            grid.setArguments(createFilterArguments(extras));
            replaceFragment(containerId, grid);
        }
    }

    /**
     * The layout of the screen, with a common_fragmentcontainer for the grid; 0 shows the grid
     * alone.
     */
    protected int getLayoutResId() {
        return 0;
    }

    /**
     * Lets subclasses prepare what their presenter needs before it is built.
     */
    protected void prepareScreen() {
    }

    /**
     * The presenter of the label's actions (add items, rename, share ...).
     */
    protected LabelActionsController createAlbumPresenter() {
        // prepareScreen runs before the presenter exists, so an override must not use
        // getLabelActions.
        prepareScreen();
        return new LabelActionsController(appInitializer, this, source, labelId,
                MontagePlayer.createForActivity(this));
    }

    protected LabelActionsController getLabelActions() {
        return labelActions;
    }

    /**
     * Each extra that is present becomes its own grid argument, so filters combine: a label id of
     * 7 with _favorite true passes both EXTRA_FILTER_BY_LABEL 7 and EXTRA_FILTER_BY_FAVORITE true.
     */
    private Bundle createFilterArguments(Bundle extras) {
        Bundle arguments = new Bundle();
        if (labelId != -1) {
            arguments.putLong("EXTRA_FILTER_BY_LABEL", labelId);
        }
        if (extras.getBoolean("_magicFolder", false)) {
            arguments.putBoolean("EXTRA_FILTER_BY_MAGIC_FOLDER", true);
        }
        if (extras.containsKey("_service")) {
            arguments.putString("EXTRA_FILTER_BY_SERVICE", extras.getString("_service"));
        }
        if (extras.getBoolean("_favorite", false)) {
            arguments.putBoolean("EXTRA_FILTER_BY_FAVORITE", true);
        }
        if (extras.getBoolean("_shared", false)) {
            arguments.putBoolean("EXTRA_FILTER_BY_SHARED", true);
        }
        if (extras.containsKey("_extensions")) {
            arguments.putSerializable("FILTER_BY_EXTENSION", extras.getSerializable("_extensions"));
        }
        if (extras.containsKey("_mediaType")) {
            arguments.putString("EXTRA_FILTER_BY_MEDIA_TYPE", extras.getString("_mediaType"));
        }
        return arguments;
    }

    /**
     * The first matching filter wins, in this order: label, service, extensions, favorite, shared,
     * media type, and otherwise the source's name. With _favorite true and _mediaType "video", the
     * title is the favorite string.
     */
    private String getFilterTitle(Bundle extras) {
        MessageResolver strings = appInitializer.getCoreServices();
        if (label != null) {
            return label.getName();
        }
        if (extras.containsKey("_service")) {
            ServiceInfo service = appInitializer.getServices().getCachedService(extras.getString("_service"));
            // A service missing from the cache falls through to the next filters.
            if (service != null) {
                return service.getDisplayName();
            }
        }
        if (extras.containsKey("_extensions")) {
            return ((ExtensionsFilter) extras.getSerializable("_extensions")).getVisibleName();
        }
        if (extras.getBoolean("_favorite", false)) {
            return strings.lookup("search_suggestion_type_favorite");
        }
        if (extras.getBoolean("_shared", false)) {
            return strings.lookup("search_suggestion_type_shared");
        }
        if (extras.containsKey("_mediaType")) {
            // The key is built from the type: _mediaType "video" looks up
            // "search_suggestion_type_video".
            return strings.lookup("search_suggestion_type_" + extras.getString("_mediaType"));
        }
        return source.getName();
    }

    /**
     * Plays the montage of the label's items.
     */
    protected void onPlayMontageAction() {
        if (label != null) {
            labelActions.playMontage(label);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        labelActions.registerRefreshListener();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume, so no refresh
        // reaches the screen while it is paused.
        labelActions.unregisterRefreshListener();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results need a label to act on; a cancelled or empty pick changes nothing here.
        if (resultCode == RESULT_OK && data != null && label != null) {
            long[] itemIds = data.getLongArrayExtra("AndroidPickItemsFromSource_itemIds");
            if (itemIds != null && itemIds.length > 0) {
                if (requestCode == REQUEST_ADD_ITEMS) {
                    labelActions.addLabelToItems(ViewUtils.toLongVector(itemIds), label, false);
                } else if (requestCode == REQUEST_SET_COVER) {
                    // A cover pick is single-item, so only the first id is used.
                    labelActions.addItemToLabel(itemIds[0], label);
                }
            }
        }
        // Forwarded for every request, handled here or not, so the presenter also sees the results
        // of activities it starts itself.
        labelActions.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public MediaGridView getViewState() {
        // Must use the same container choice as onCreate; returns null while the grid is absent or
        // is not a MediaGridView.
        Fragment grid = getSupportFragmentManager().findFragmentById(
                getLayoutResId() != 0 ? R.id.common_fragmentcontainer : android.R.id.content);
        return grid instanceof MediaGridView ? (MediaGridView) grid : null;
    }

    /**
     * The label changed: its name is read again.
     */
    @Override
    public void showLoading() {
        if (labelId != -1) {
            // Reads the label again by id, because the held object may still carry the old name;
            // if the label is no longer found, the old title stays.
            Label updated = appInitializer.getLabels().getLabelById(labelId);
            if (updated != null) {
                label = updated;
                // runOnUiThread keeps the title change on the UI thread, whichever thread calls
                // this.
                runOnUiThread(() -> setTitle(updated.getName()));
            }
        }
    }

    /**
     * Asks for a new name of the label.
     */
    @Override
    public void openLabel(Label label) {
        MessageResolver strings = appInitializer.getCoreServices();
        PlatformLocator.getDialogManager().showInputDialog(
                (ScreenContext) this,
                strings.lookup("label_view_menu_rename"),
                label.getName(),
                false,
                strings.lookup("dialog_ok"),
                name -> {
                    // Names are trimmed and blank ones dropped: "  Trip  " becomes "Trip", while "
                    // " keeps the old name. The label updated here is the parameter, which shadows
                    // the field of the same name.
                    String trimmedName = name.trim();
                    if (StringUtils.isNotBlank(trimmedName)) {
                        label.setName(trimmedName);
                        new LabelActionsHandler(appInitializer, source, this)
                                .updateLabel(label);
                        setTitle(trimmedName);
                    }
                },
                strings.lookup("dialog_cancel"),
                null);
    }

    /**
     * Picks items of the source to add to the label or to be its cover.
     */
    @Override
    public void launchPickItems(Label label, LaunchPickItemOptions options) {
        MessageResolver strings = appInitializer.getCoreServices();
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        int requestCode;
        // A cover pick is limited to one item among the label's own items; any other option picks
        // items of the whole source to add.
        if (options == LaunchPickItemOptions.SETCOVER) {
            config.isSingleItem = true;
            config.labelFilter = label.getId();
            config.doneActionMessage = strings.lookup("menu_pick_item_from_source_done_for_label_cover");
            config.pageTitleSupplier = new NameIndexFunction(strings.lookup("label_picker_title_setcover"));
            requestCode = REQUEST_SET_COVER;
        } else {
            config.doneActionMessage = strings.lookup("menu_pick_item_from_source_done_for_labels");
            requestCode = REQUEST_ADD_ITEMS;
        }
        Intent intent = new Intent(this, AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", source.getId());
        intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
        // The request code decides in onActivityResult how the returned ids are used.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void openLabelActions(Label label) {
        // The label argument is not used here; the options menu holds the label's actions.
        openOptionsMenu();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID;
    }
}
