package com.gallavio.android.controller;

import com.gallavio.android.activities.browse.LabelListAdapter;
import com.gallavio.android.activities.browse.ThumbnailRecyclerAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.ScreenContext;

/**
 * Labels shown as a list of rows, with or without the item menu of each row; the footer of the
 * list is left out on a selection screen.
 */
public class FlaggedLabelViewFactory implements ListViewFactory {

    private final boolean showMenu;

    public FlaggedLabelViewFactory(boolean showMenu) {
        this.showMenu = showMenu;
    }

    @Override
    public ThumbnailRecyclerAdapter createView(ScreenContext screenContext, LabelsViewController labelsViewController, BaseSyncSource source, boolean selectionScreen) {
        return new LabelListAdapter(screenContext, labelsViewController, source, !selectionScreen, showMenu);
    }
}
