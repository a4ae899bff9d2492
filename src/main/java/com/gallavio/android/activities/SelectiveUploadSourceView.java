package com.gallavio.android.activities;

import com.gallavio.android.activities.browse.MediaMetadataAdapter;
import com.gallavio.android.controller.FullSourceViewController;

/**
 * Page of the selective upload screen for a device source: the source's items, with the
 * device's folders, to pick for upload. Its controller is the selective upload controller.
 */
public abstract class SelectiveUploadSourceView extends FullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new AndroidSelectiveUploadViewController(this, controller);
    }

    @Override
    public AndroidSelectiveUploadViewController getSettings() {
        return (AndroidSelectiveUploadViewController) super.getSettings();
    }

    /**
     * The screen that hosts the page.
     */
    protected Object getParentScreen() {
        return getActivity();
    }

    /**
     * Groups the items in sections by the order of the source.
     */
    protected MediaMetadataAdapter.SectionProvider getItemListener() {
        return fadeRefresh();
    }

    /**
     * Runs the action on the page's thread.
     */
    protected void post(Runnable action) {
        runOnUiThread2(action);
    }
}
