package com.gallavio.android.controller;

import com.gallavio.android.activities.browse.AlbumsAdapter;
import com.gallavio.android.activities.browse.ThumbnailRecyclerAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.ScreenContext;

/**
 * Albums shown as detailed cards; sharing is offered from the cards except on a selection screen.
 */
public class DefaultLabelViewFactory implements ListViewFactory {

    @Override
    public ThumbnailRecyclerAdapter createView(ScreenContext screenContext, LabelsViewController labelsViewController, BaseSyncSource source, boolean selectionScreen) {
        return new AlbumsAdapter(screenContext, labelsViewController, source, !selectionScreen);
    }
}
