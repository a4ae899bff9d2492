package com.gallavio.android.activities;

/**
 * Page of the collection previewer for a photo, which can be zoomed.
 */
public class CollectionItemZoomableFragment extends CollectionItemPreviewFragment {

    @Override
    public boolean isZoomable() {
        return true;
    }
}
