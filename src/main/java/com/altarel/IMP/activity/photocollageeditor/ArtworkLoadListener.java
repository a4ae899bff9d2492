package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Receives the resolved artwork URL and posts the handling to the view's UI thread, keeping the
 * requested size and item for the follow-up request.
 */
class ArtworkLoadListener implements MediaItem.ResolveCallback {
    final PhotoCollageCellView view;
    final int width;
    final int height;
    final MediaItem item;

    ArtworkLoadListener(PhotoCollageCellView view, int width, int height, MediaItem item) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem mediaItem, MediaItem.ResolvedUrl resolvedUrl, Exception exc) {
        this.view.post(new ArtworkLoadRunnable(this, exc, resolvedUrl));
    }
}
