/*
 * Runs on the renderer's handler after a photo URL lookup and picks the next step: finish when
 * cancelled, fetch the resolved URL when the lookup succeeded, or fall back to the item's own
 * artwork URL when it failed.
 */
package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

class ArtworkRunnable implements Runnable {
    final ArtworkCallback callback;

    final Exception exception;

    final MediaItem.ResolvedUrl resolvedUrl;

    ArtworkRunnable(ArtworkCallback callback, Exception exception, MediaItem.ResolvedUrl resolvedUrl) {
        this.callback = callback;
        this.exception = exception;
        this.resolvedUrl = resolvedUrl;
    }

    @Override
    public void run() {
        // Cancellation wins over any result, so a cancelled render still reaches finishRendering
        // and its listener.
        if (callback.renderer.isCancelled()) {
            callback.renderer.finishRendering();
        } else if (exception == null) {
            URL url = resolvedUrl.getUrl();
            ImageOptions options = new ImageOptions();
            options.setQuality(4);
            options.setMode(1);
            options.setSampleSize(0);
            options.setRotate(false);
            options.setCacheResult(true);

            callback.renderer.requestArtwork(url, callback.width, callback.height, options);
        } else {
            // A lookup error is not reported here; it only switches the source to loadArtwork.
            callback.renderer.loadArtwork(callback.item, callback.width, callback.height);
        }
    }
}
