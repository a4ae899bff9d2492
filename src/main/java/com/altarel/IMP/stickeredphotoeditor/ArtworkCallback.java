/*
 * Carries a renderer, a target size and a media item through an asynchronous photo URL lookup,
 * then forwards the lookup result to the renderer's handler.
 */
package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;

class ArtworkCallback implements MediaItem.ResolveCallback {
    final StickeredPhotoRenderer renderer;

    final int width;

    final int height;

    final MediaItem item;

    ArtworkCallback(StickeredPhotoRenderer renderer, int width, int height, MediaItem item) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem item, MediaItem.ResolvedUrl url, Exception e) {
        // Posting moves the follow-up onto the handler created in render(), whatever thread
        // delivered the result.
        renderer.handler.post(new ArtworkRunnable(this, e, url));
    }
}
