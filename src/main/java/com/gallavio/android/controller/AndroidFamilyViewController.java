/*
 * Drives a thumbnails grid of family items on Android. It loads metadata through a lazily queried
 * Cursor and keeps the action bar title in step with the selection. Multiselection runs through a
 * support ActionMode whose menu offers importing the selected items into the user's account. The
 * constructor subscribes to the bus, and release unsubscribes and drops the bus listener and
 * thumbnails provider, so neither can be used after release. refresh drops the cached Cursor, so
 * refreshItems queries again through the subclass's queryCursor. The inner callback stores the
 * ActionMode and its Menu when the mode is created and clears the mode when it is destroyed; the
 * selection methods read them from those fields.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilyThumbnailsController;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.PagerView;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.Vector;

/**
 *  Android implementation of the 'families' view controller.
 */
public abstract class AndroidFamilyViewController extends FamilyThumbnailsController {

    private static final String TAG = "AndroidFamilyViewController";

    /**
     * The same grid view handed to the super class, kept here to cast it to AndroidFamilyView,
     * read its payload and post work to its UI thread.
     */
    private ThumbnailsGridView gridView;
    /**
     * Cached result of queryCursor; null means the next getCursor call queries again, which
     * clearCursor forces on refresh.
     */
    private Cursor cursor;
    /**
     * Action mode menu set by MultiselectActionModeCallback when the mode is created; it is null
     * before that, so isSelectionAllowed checks it.
     */
    private Menu menu;
    // current action mode, used to change the action bar layout
    private ActionMode actionMode = null;
    // controller to import items from the families
    private FamilyHubActionHandler familyHubHandler;

    /**
     * Marks are turned off and the bus subscription is made here, so each new instance starts
     * subscribed; release undoes the subscription.
     */
    public AndroidFamilyViewController(ThumbnailsGridView gridView, Controller c) {
        super(gridView, c);
        familyHubHandler = new FamilyHubActionHandler(c);
        this.gridView = gridView;
        // marks are disabled for families
        setMarksEnabled(false);
        // Enable EventBus
        subscribeToBus();
    }

    /**
     * App name string, used by updateActionBar as the title outside multiselection.
     */
    private String getAppName() {
        return strings.lookup("app_name");
    }

    /**
     * With 3 ids selected, each ${N} in the actionbar_items_selected text becomes 3; with none
     * selected, the actionbar_select_items prompt is used instead.
     */
    private String getActionBarTitle() {
        int selectedCount = getSelectedIds().size();
        if (selectedCount > 0) {
            return StringUtils.replaceAllOccurrences(
                strings.lookup("actionbar_items_selected"),
                "${N}", String.valueOf(selectedCount)
            );
        } else {
            return strings.lookup("actionbar_select_items");
        }
    }

    /**
     * A plain cast, so the controller only works when the view passed to the constructor is an
     * AndroidFamilyView.
     */
    private AndroidFamilyView getScreen() {
        return (AndroidFamilyView) gridView;
    }

    /**
     * The first call after construction or clearCursor runs queryCursor; later calls reuse the
     * same Cursor.
     */
    private Cursor getCursor() {
        if (cursor == null) {
            cursor = queryCursor();
        }
        return cursor;
    }

    /**
     * Null when there is no grid view; otherwise the payload cast to ScreenContext, used for
     * connection messages and imports.
     */
    private ScreenContext getScreenContext() {
        return gridView != null ? (ScreenContext) gridView.getPayload() : null;
    }

    private void clearCursor() {
        cursor = null;
    }

    /**
     * Asks the messenger whether a connection exists, handing it the no-connection toast text and
     * the screen context; the import runs only when this returns true.
     */
    private boolean checkConnectionAvailable() {
        return messenger.checkConnection(
            getScreenContext(),
            strings.lookup("no_connection_toast")
        );
    }

    @Override
    public void release() {
        // The base release runs first; then the bus subscription made in the constructor is undone
        // and the listener detached before being dropped, so no bus events reach a released
        // controller.
        super.release();
        // Disable EventBus at leaving the view
        unsubscribeFromBus();
        busListener.setListener(null);
        busListener = null;
        // release thumbnailsProvider
        thumbnailsProvider.stop();
        thumbnailsProvider = null;
    }

    @Override
    public void refresh() {
        // Dropping the cached Cursor first makes refreshItems query fresh metadata instead of
        // reusing the old rows.
        clearCursor();
        refreshItems();
    }

    @Override
    public void updateSelectionState() {
        super.updateSelectionState();

        // After the base updates the selection, the title of the showing action mode, if any, is
        // rewritten with the new count.
        if (getSelectionData() != null) {
            getSelectionData().setTitle(getActionBarTitle());
        }
    }

    @Override
    protected boolean isSelectionAllowed() {

        // While multiselecting, the import item is shown only when at least one item is selected;
        // before the action mode creates the menu, menu is null and nothing changes. The method
        // returns false in every case.
        if (isMultiSelectModeActive()) {

            boolean hasItemsSelected = selectedIds.size() > 0;

            MenuItem item = menu != null ?
                menu.findItem(R.id.menuid_multiselect_importToMyAccount) :
                null;

            if (item != null) {
                item.setVisible(hasItemsSelected);
            }
        }
        return false;
    }

    @Override
    public void updateActionBar() {
        // Without an activity the title cannot be set, so the call is logged and dropped.
        AppCompatActivity activity = (AppCompatActivity) getScreen().getActivity();
        if (activity == null) {
            AppLogger.info(TAG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        // Several controllers can share one pager; only the one whose grid view is the current
        // page sets the title.
        if (!isCurrentView()) {
            // This is not the right controller!
            return;
        }

        // The title change is posted to the UI thread through the grid view; a null app name
        // leaves the title unchanged.
        final ActionBar actionBar = activity.getSupportActionBar();
        gridView.runOnUiThread2(new Runnable() {
            public void run() {
                String title = getAppName();
                if (title != null) {
                    actionBar.setTitle(title);
                }
            }
        });
    }

    @Override
    protected void refreshItems() {

        // Pushes the Cursor, queried again if refresh cleared it, to the screen, then refreshes
        // the title and invalidates the options menu so it is inflated again.
        if (getScreen() != null) {
            getScreen().updateMetadata(getCursor());
        }

        updateActionBar();

        if (getScreen().getAppCompatActivity() != null) {
            // clears options menu to inflate it again later
            getScreen().getAppCompatActivity().supportInvalidateOptionsMenu();
        }
    }

    protected boolean isCurrentView() {
        // Check that the active view in the pager is the owner of this controller.
        Object payload = gridView.getPayload();
        // True only when the payload is a PagerView whose current page is this grid view; any
        // other payload, including null, gives false.
        if (payload instanceof PagerView) {
            return ((PagerView)payload).getPageView() == gridView;
        }
        // Not shown in a PagerView at all!
        return false;
    }

    /**
     * Starts the action mode from the hosting activity when multiselection is entered.
     */
    @Override
    protected void onMultiSelectEntered() {
        super.onMultiSelectEntered();
        // Only a ScreenBasicFragmentActivity payload can start the action mode; with another
        // payload, multiselection is entered without one.
        if (gridView.getPayload() instanceof ScreenBasicFragmentActivity) {
            ((ScreenBasicFragmentActivity)gridView.getPayload()).startSupportActionMode(
                new MultiselectActionModeCallback()
            );
        }
    }

    @Override
    protected void exitMultiSelectMode() {
        super.exitMultiSelectMode();

        // Finishing the mode calls onDestroyActionMode, which clears the stored mode and turns
        // multiselect off.
        if (getSelectionData() != null) {
            getSelectionData().finish();
        }
        // clears options menu to inflate it again later
        ((Fragment) gridView).getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Query the Cursor for the metadata corresponding to the content of the view.
     */
    protected abstract Cursor queryCursor();

    /**
     * Stores the action mode menu so isSelectionAllowed can toggle the import item.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Null when no action mode is showing, so callers check before setting its title or finishing
     * it.
     */
    @Override
    public ActionMode getSelectionData() {
        return actionMode;
    }

    public void setActionMode(ActionMode mode) {
        this.actionMode = mode;
    }

    /**
     * Action mode callback for the multiselection of families items
     */
    private class MultiselectActionModeCallback extends BusNotifiedActionModeCallback2 {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The menu and mode are stored on the controller first, since getSelectionData and
            // isSelectionAllowed read them. The import item starts hidden until something is
            // selected, and the base then posts the creation message on the bus.
            setMenu(menu);
            setActionMode(actionMode);
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.menu_multiselect_family, menu);
            MenuItem importToMyAccountMenu = menu.findItem(R.id.menuid_multiselect_importToMyAccount);

            importToMyAccountMenu.setVisible(false);
            actionMode.setTitle(getActionBarTitle());
            super.onCreateActionMode(actionMode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            // Make sure there is a connection available before continuing.
            if (item.getItemId() == R.id.menuid_multiselect_importToMyAccount &&
                checkConnectionAvailable()) {

                // Imports a copy of the selected ids with the screen context, then finishes the
                // mode, which ends multiselection; the method returns false whether or not the
                // click was handled.
                familyHubHandler.importItemsToMyAccount(
                    new Vector<Long>(getSelectedIds()),
                    getScreenContext()
                );

                if (getSelectionData() != null) {
                    getSelectionData().finish();
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the stored mode before leaving multiselect and restores the app-name title,
            // then lets the base post the destroyed message.
            setActionMode(null);
            setMultiSelectMode(false);
            updateActionBar();
            super.onDestroyActionMode(actionMode);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed here.
            return false;
        }
    }
}
