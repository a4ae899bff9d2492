/*
 * Music source screen for media source 512, built on FullSourceView, that always keeps the layout
 * menu item hidden and adds an upload menu unless the already-uploaded filter is active.
 * Subclasses change the menu resource and the controller through getUploadMenuResId and
 * createController.
 */
package com.gallavio.android.music;

import android.view.Menu;
import android.view.MenuInflater;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidFullSourceViewController;
import com.gallavio.android.activities.FullSourceView;
import com.gallavio.client.controller.FullSourceViewController;

/**
 * Music source screen
 *
 */
public class UploadSourceScreen extends FullSourceView {

    /**
     * The menu resource, inflated only when upload support is off.
     */
    protected int getUploadMenuResId() {
        return R.menu.fullsource_upload;
    }

    @Override
    protected void showLayoutItem() {
        // Runs after the parent prepared the menu, so the layout item ends up hidden on every
        // preparation.
        layoutItem.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getSettings().isAlreadyUploadedFilterActive()) {
            inflater.inflate(getUploadMenuResId(), menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        showLayoutItem();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidFullSourceViewController(this, controller);
    }

    @Override
    protected int getMediaSourceId() {
        // Same id that MusicSource passes to its superclass.
        return 512;
    }
}
