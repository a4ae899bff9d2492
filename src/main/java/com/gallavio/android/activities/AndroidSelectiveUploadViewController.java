package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.MediaGridView;

/**
 * Controller of the selective upload views: the items of a device source, picked one by one or
 * all at once to be uploaded. The selection is made in the selective upload screen's own
 * multi-select mode rather than in an action mode.
 */
public class AndroidSelectiveUploadViewController extends AndroidFullSourceViewController
        implements AndroidNativeFoldersFullViewController {

    public AndroidSelectiveUploadViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
    }

    /**
     * Sections (and their indicator on the scroll bar) exist only when the items are ordered.
     */
    public boolean isSectionIndicatorEnabled() {
        return createDataSource().getOrdering() != null;
    }

    /**
     * The items are shown: the selection state and the action bar follow them.
     */
    public void onItemsLoaded() {
        updateSelectionState();
    }
}
