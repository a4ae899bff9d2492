package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Receives the resolved artwork URL and posts the handling to the view's UI thread, keeping the
 * requested size and item for the follow-up request.
 * For a collage render it posts to the renderer's handler thread instead, keeping the cell index.
 */
class ArtworkLoadListener implements MediaItem.ResolveCallback {
    final PhotoCollageCellView view;
    final PhotoCollageRenderer renderer;
    final int cellIndex;
    final int width;
    final int height;
    final MediaItem item;

    ArtworkLoadListener(PhotoCollageCellView view, int width, int height, MediaItem item) {
        this.view = view;
        this.renderer = null;
        this.cellIndex = -1;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    ArtworkLoadListener(PhotoCollageRenderer renderer, int cellIndex, int width, int height, MediaItem item) {
        this.view = null;
        this.renderer = renderer;
        this.cellIndex = cellIndex;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem mediaItem, MediaItem.ResolvedUrl resolvedUrl, Exception exc) {
        if (this.renderer != null) {
            // The result may arrive on another thread; posting moves handling onto the renderer's
            // handler thread.
            this.renderer.handler.post(new ArtworkLoadTask(this, exc, resolvedUrl));
            return;
        }
        this.view.post(new ArtworkLoadRunnable(this, exc, resolvedUrl));
    }
}
