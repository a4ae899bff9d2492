/*
 * Family view for files, shown as a list. It supplies source id 256 and the name "files" to the
 * base view. It builds a FamilyDocsViewController from itself and the inherited controller, and a
 * FamilyMediaAdapter whose thumbnail factory comes from the hosting activity.
 */
package com.gallavio.android.activities.view;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.browse.FamilyMediaAdapter;
import com.gallavio.android.controller.FamilyDocsViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.media.MediaTypePluginRegistry;

/**
 * Files view
 */
public class FilesViewFragment extends AndroidFamilyView {

    public FilesViewFragment() {
    }

    @Override
    protected int getMediaSourceId() {
        // Returned to the base class as this view's media source id.
        return 256;
    }

    @Override
    protected String getSourceName() {
        return "files";
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        // Passes the inherited controller field along with this view.
        return new FamilyDocsViewController(this, controller);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Items are keyed by their last modified value. getActivity() must return a ScreenContext or the
        // cast fails.
        adapter = new FamilyMediaAdapter(MediaTypePluginRegistry.createThumbnailFactory((ScreenContext) getActivity()), getSettings(), createKeyedProvider("last_modified"));
        // The adapter is kept in the inherited field and also returned, so both refer to the same
        // instance.
        return adapter;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // List layout, unlike the mosaic used by the gallery view.
        return ThumbnailsGridView.LayoutType.List;
    }
}
