/*
 * Lets the user pick a device folder by hosting a FolderBrowserFragment in the content area and
 * returning the folder it has open. The confirm menu item calls saveHere, which reads the
 * browser's current file and finishes with RESULT_OK. Back and the up arrow first let the browser
 * go up a level, and close the screen only when it does not handle the press. Every action finds
 * the browser through findBrowser and behaves as if no folder were open when it is absent.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.client.controller.Controller;

import java.io.File;

/**
 * Asks where on the device items are saved: the user browses the device's folders and saves in
 * the one open. The folder comes back in RESULT_PATH_SELECTED, with PARAM_BWS_FORCED as the
 * screen got it.
 */
public class AndroidSaveToScreen extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(Controller.getInstance().getCoreServices().lookup("save_to_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is only added on a fresh start. After recreation the fragment manager
        // restores the existing one, and replacing it again would discard the restored browser and
        // its open folder.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FolderBrowserFragment())
                    .commit();
        }
    }

    private FileBrowserFragment findBrowser() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returns null when the content area holds no fragment or a different kind of fragment;
        // callers treat that as no folder open.
        return fragment instanceof FileBrowserFragment ? (FileBrowserFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is always shown in the action bar and labelled with the save_to_here text. Its
        // id is the one onOptionsItemSelected checks.
        menu.add(Menu.NONE, R.id.menuid_selectpicture_confirm, Menu.NONE,
                Controller.getInstance().getCoreServices().lookup("save_to_here"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_selectpicture_confirm) {
            saveHere();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it also steps up one folder before
            // leaving.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveHere() {
        FileBrowserFragment browser = findBrowser();
        File folder = browser != null ? browser.getCurrentFile() : null;
        // Without a browser or an open folder the tap is ignored and the screen stays open.
        if (folder == null) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("RESULT_PATH_SELECTED", folder);
        // PARAM_BWS_FORCED is passed back as the starting intent held it, or false if it was
        // absent.
        result.putExtra("PARAM_BWS_FORCED", getIntent().getBooleanExtra("PARAM_BWS_FORCED", false));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder first.
        FileBrowserFragment browser = findBrowser();
        // When the browser returns true it has handled the press; otherwise the default back
        // behaviour closes the screen.
        if (browser == null || !browser.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SAVE_TO_SCREEN_ID;
    }

    /**
     * Browses the device's folders only.
     */
    public static class FolderBrowserFragment extends FileBrowserFragment {

        @Override
        protected AndroidFileBrowserViewController createController(Controller controller) {
            // Only the controller differs from the base browser: an
            // AndroidSaveToFileBrowserViewController built with this fragment and the app
            // controller.
            return new AndroidSaveToFileBrowserViewController(this, controller);
        }
    }
}
