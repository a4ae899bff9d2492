/*
 * Family view for the gallery, shown as a mosaic. It supplies source id 2048 and the name
 * "gallery" to the base view. It builds a FamilyGalleryViewController from itself alone, and a
 * FamilyMosaicAdapter keyed by last modified and sized with the computed column count.
 */
package com.gallavio.android.activities.view;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.browse.FamilyMosaicAdapter;
import com.gallavio.android.controller.FamilyGalleryViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.media.MediaTypePluginRegistry;

/**
 * Gallery view
 */
public class GalleryViewFragment extends AndroidFamilyView {

    public GalleryViewFragment() {
    }

    @Override
    protected int getMediaSourceId() {
        return 2048;
    }

    @Override
    protected String getSourceName() {
        return "gallery";
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        // Unlike the files view, the inherited controller field is not passed.
        return new FamilyGalleryViewController(this);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Items are keyed by their last modified value. getActivity() must return a ScreenContext,
        // or the cast fails. The column count is computed once, when the adapter is created.
        adapter = new FamilyMosaicAdapter(MediaTypePluginRegistry.createThumbnailFactory((ScreenContext) getActivity()), getSettings(), createKeyedProvider("last_modified"), computeColumnCount());
        // Stored in the inherited adapter field and also returned.
        return adapter;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }
}
