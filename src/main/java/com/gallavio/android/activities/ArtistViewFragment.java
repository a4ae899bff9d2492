package com.gallavio.android.activities;

import com.gallavio.android.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * The artists page of the music: one row per artist with the number of their tracks.
 */
public class ArtistViewFragment extends FullSourceView {

    @Override
    protected int getMediaSourceId() {
        return 512;
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidArtistsFullViewController(this, controller);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }
}
