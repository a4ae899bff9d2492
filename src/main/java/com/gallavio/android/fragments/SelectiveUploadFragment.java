/*
 * A file browser screen for choosing files to upload. It uses SelectiveUploadViewController as its
 * controller and also exposes it as the settings handler. It adds two menu resources. Each time
 * the menu is prepared, it shows select-all, select-none and upload items according to the
 * controller's selection state.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.ui.view.SettingsView;

/**
 * This class implements the SelectiveUpload screen as a fragment.
 */
public class SelectiveUploadFragment extends FileBrowserFragment implements SettingsView {

    @Override
    protected AndroidFileBrowserViewController createController(Controller controller) {
        // FileBrowserFragment.onCreate calls this, so getController returns this type from then
        // on, which the casts below rely on.
        return new SelectiveUploadViewController(this, controller);
    }

    @Override
    public ViewHandler getSettings() {
        return (SelectiveUploadViewController)getController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the menu callbacks below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        inflater.inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        SelectiveUploadViewController svc = (SelectiveUploadViewController)getController();
        // Local album Select All is visible if it is in MultiSelect Mode and One of
        // Items is unselected.
        MenuItem menuItem = menu.findItem(R.id.menuid_multiselect_selectall);
        // Select all shows only when selectable files exist and some are unselected, and select
        // none only when none are, so exactly one of the two is visible while selectable files
        // exist.
        if (menuItem != null) {
            menuItem.setVisible(svc.hasSelectableFiles() && svc.hasUnselected());
        }

        // For select none
        menuItem = menu.findItem(R.id.menuid_multiselect_selectnone);
        if (menuItem != null) {
            menuItem.setVisible(svc.hasSelectableFiles() && !svc.hasUnselected());
        }

        menuItem = menu.findItem(R.id.menuid_selectiveupload_upload);
        if (menuItem != null) {
            // Upload is hidden while the controller's count is zero.
            menuItem.setVisible(svc.getCount() != 0);
        }
    }
}
