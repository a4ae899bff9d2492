package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.FullSourceViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.functional.SerializableFunction;
import com.gallavio.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick items of one source: a backup file to restore, the items of a new album,
 * the cover of an album ... The caller passes the source id in
 * AndroidPickItemsFromSource_refreshableId and a {@link Config} in
 * AndroidPickItemsFromSourcerequestConfiguration. The picked items come back in
 * AndroidPickItemsFromSource_itemIds, with their guids in AndroidPickItemsFromSource_guids when
 * the configuration asks for them, and the source id again.
 */
public class AndroidPickItemsFromSource extends ScreenBasicFragmentActivity {

    /**
     * What the picker shows and what it lets the user pick.
     */
    public static class Config implements Serializable {
        /**
         * The label of the action that ends the picking.
         */
        public String doneActionMessage;
        /**
         * The page title for the number of items selected.
         */
        public SerializableFunction<Integer, String> pageTitleSupplier;
        /**
         * Whether only one item can be picked.
         */
        public boolean isSingleItem;
        /**
         * Only items with these extensions are listed, when set.
         */
        public ExtensionsFilter extensionsFilter;
        public String emptyViewTitle;
        public String emptyViewMessage;
        public int emptyViewIcon;
        /**
         * Whether the guids of the picked items are returned too.
         */
        public boolean returnAlsoGuids;
        /**
         * Whether only the items stored in the cloud are listed.
         */
        public boolean allowOnlyOMHItems;
        /**
         * Only the items of this label are listed, when set.
         */
        public long labelFilter = -1;
    }

    private static final String EXTRA_CONFIG = "AndroidPickItemsFromSourcerequestConfiguration";
    private static final String EXTRA_SOURCE_ID = "AndroidPickItemsFromSource_refreshableId";
    private static final String EXTRA_ITEM_IDS = "AndroidPickItemsFromSource_itemIds";
    private static final String EXTRA_GUIDS = "AndroidPickItemsFromSource_guids";

    private Config config;
    private int sourceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        config = extras != null ? (Config) extras.getSerializable(EXTRA_CONFIG) : null;
        if (config == null) {
            config = new Config();
        }
        sourceId = extras != null ? extras.getInt(EXTRA_SOURCE_ID, 2048) : 2048;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        onSelectionChanged(0);

        if (savedInstanceState == null) {
            PickItemsView view = new PickItemsView();
            view.setArguments(createViewArguments());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, view)
                    .commit();
        }
    }

    private Bundle createViewArguments() {
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_SOURCE_ID, sourceId);
        arguments.putSerializable(EXTRA_CONFIG, config);
        if (config.labelFilter != -1) {
            arguments.putLong("EXTRA_FILTER_BY_LABEL", config.labelFilter);
        }
        if (config.extensionsFilter != null) {
            arguments.putSerializable("FILTER_BY_EXTENSION", config.extensionsFilter);
        }
        if (config.allowOnlyOMHItems) {
            arguments.putBoolean("EXTRA_FILTER_BY_UPLOADED", true);
        }
        return arguments;
    }

    private PickItemsView findPickItemsView() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment instanceof PickItemsView ? (PickItemsView) fragment : null;
    }

    private int getSelectedCount() {
        PickItemsView view = findPickItemsView();
        return view != null ? view.getSettings().getSelectedCount() : 0;
    }

    /**
     * The title follows the number of items selected, and the done action shows once there is one.
     */
    void onSelectionChanged(int selectedCount) {
        if (config.pageTitleSupplier != null) {
            setTitle(config.pageTitleSupplier.apply(selectedCount));
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String doneLabel = StringUtils.isNotBlank(config.doneActionMessage)
                ? config.doneActionMessage
                : Controller.getInstance().getCoreServices().lookup("dialog_ok");
        menu.add(Menu.NONE, R.id.menuid_selectpicture_confirm, Menu.NONE, doneLabel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem done = menu.findItem(R.id.menuid_selectpicture_confirm);
        if (done != null) {
            done.setVisible(getSelectedCount() > 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuid_selectpicture_confirm) {
            returnSelection();
            return true;
        } else if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnSelection() {
        PickItemsView view = findPickItemsView();
        if (view == null) {
            return;
        }
        List<Long> selected = new ArrayList<Long>(view.getSettings().getSelectedIds());
        long[] itemIds = new long[selected.size()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = selected.get(i);
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_ITEM_IDS, itemIds);
        result.putExtra(EXTRA_SOURCE_ID, sourceId);
        if (config.returnAlsoGuids) {
            List<String> guids = MediaMetadataUtils.getGuidsByIds(selected, view.getSettings().getTable());
            result.putExtra(EXTRA_GUIDS, guids.toArray(new String[0]));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID;
    }

    /**
     * The items of the source, always in selection mode. Tapping an item selects or deselects it;
     * with a single item configured, a new selection replaces the previous one.
     */
    public static class PickItemsView extends BaseControllerActivity {

        private Config getConfig() {
            Config config = getArguments() != null ? (Config) getArguments().getSerializable(EXTRA_CONFIG) : null;
            return config != null ? config : new Config();
        }

        @Override
        protected int getMediaSourceId() {
            return getArguments() != null ? getArguments().getInt(EXTRA_SOURCE_ID, 2048) : 2048;
        }

        @Override
        protected FullSourceViewController createController() {
            return new PickItemsController(this, controller);
        }

        @Override
        public void onResume() {
            super.onResume();
            getSettings().setSingleSelection(getConfig().isSingleItem);
            if (!getSettings().isMultiSelectModeActive()) {
                getSettings().setMultiSelectMode(true);
            }
        }

        @Override
        protected void showEmptyView(ViewGroup parent) {
            Config config = getConfig();
            if (StringUtils.isNotBlank(config.emptyViewTitle)) {
                showPlaceholderView(config.emptyViewTitle, config.emptyViewMessage, config.emptyViewIcon, parent);
            } else {
                super.showEmptyView(parent);
            }
        }

        void onSelectionChanged(int selectedCount) {
            if (getActivity() instanceof AndroidPickItemsFromSource) {
                ((AndroidPickItemsFromSource) getActivity()).onSelectionChanged(selectedCount);
            }
        }
    }

    /**
     * Full source controller of the picker: the selection is shown in the picker's title and menu
     * rather than in an action mode.
     */
    private static class PickItemsController extends AndroidFullSourceViewController {

        private final PickItemsView view;

        PickItemsController(PickItemsView view, Controller controller) {
            super(view, controller);
            this.view = view;
        }

        @Override
        protected void onMultiSelectEntered() {
            view.onSelectionChanged(getSelectedCount());
        }

        @Override
        public void updateActionBar() {
            view.runOnUiThread2(() -> view.onSelectionChanged(getSelectedCount()));
        }

        /**
         * The picker has no action mode menu for the selection to update.
         */
        @Override
        protected boolean isSelectionAllowed() {
            return false;
        }
    }
}
