/*
 * Implements ListViewFactory by always returning a SearchSuggestionAdapter built from the screen
 * context, labels controller and source. The selectionScreen flag is ignored, so every screen gets
 * the same adapter.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.browse.SearchSuggestionAdapter;
import com.gallavio.android.activities.browse.ThumbnailRecyclerAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.ScreenContext;

public class ItemActionFactory implements ListViewFactory {

    @Override
    public ThumbnailRecyclerAdapter createView(ScreenContext screenContext, LabelsViewController labelsViewController, BaseSyncSource source, boolean selectionScreen) {
        return new SearchSuggestionAdapter(screenContext, labelsViewController, source);
    }
}
