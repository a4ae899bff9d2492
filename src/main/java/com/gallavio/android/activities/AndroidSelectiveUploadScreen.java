package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.FragmentScreenController;
import com.gallavio.client.controller.BaseSelectionController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.PlanScreen;

/**
 * Selective upload: the items of a device source (REFRESHABLE_PLUGIN_ID_PARAM) that are not
 * backed up yet, to pick and upload now. While items are picked an action mode offers to upload
 * them or to select all or none.
 */
public class AndroidSelectiveUploadScreen extends ScreenBasicFragmentActivity implements PlanScreen {

    private FragmentScreenController screenController;
    private ActionMode actionMode;
    private boolean uploadEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Controller controller = Controller.getInstance();
        int sourceId = getIntent().getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        BaseSyncSource source = controller.getContentStore().getSyncSourceById(sourceId);
        setTitle(source.getName());

        screenController = new FragmentScreenController(this, controller, source, controller.getUploadManager());
        screenHandler = screenController;
        // The page of the source is put in the screen.
        screenController.refreshView(savedInstanceState == null);
    }

    /**
     * The action mode of the selection, or null while no item is being picked.
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Starts or ends the picking of items.
     */
    public void setMultiSelectMode(boolean enabled) {
        if (enabled && actionMode == null) {
            actionMode = startSupportActionMode(new SelectionCallback());
        } else if (!enabled && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Shows or hides the action mode of the selection.
     */
    public void setActionModeVisible(boolean visible) {
        setMultiSelectMode(visible);
    }

    /**
     * Shows the title, on the action mode while items are picked.
     */
    public void setScreenTitle(String title) {
        if (actionMode != null) {
            actionMode.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Rebuilds the action mode's items after the selection changed.
     */
    public void updateMultiSelectMenu() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void setPlanEnabled(boolean enabled) {
        uploadEnabled = enabled;
        supportInvalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        runOnUiThread(() -> setSupportProgressBarIndeterminateVisibility(visible));
    }

    @Override
    public BaseSelectionController getController() {
        return screenController;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem upload = menu.findItem(R.id.menuid_selectiveupload_upload);
        if (upload != null) {
            upload.setEnabled(uploadEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Upload offers the bandwidth saver and then uploads the picked items; select all and none
     * act on the page's selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuid_selectiveupload_upload) {
            screenController.offerBandwidthSaver();
        } else if (id == R.id.menuid_multiselect_selectall) {
            screenController.selectAll();
        } else if (id == R.id.menuid_multiselect_selectnone) {
            screenController.clearSelection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The page leaves the selection first; the controller closes the screen otherwise.
        screenController.handleBack();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID;
    }

    private Fragment findPage() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The action mode's items are handled by the page, as its own menu items would be.
     */
    private class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem upload = menu.findItem(R.id.menuid_selectiveupload_upload);
            if (upload != null) {
                upload.setEnabled(uploadEnabled);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Fragment page = findPage();
            return onOptionsItemSelected(item) || page != null && page.onOptionsItemSelected(item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (screenController.hasSelection()) {
                screenController.clearSelection();
            }
        }
    }
}
