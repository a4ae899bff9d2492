/*
 * Runs on the cell view's UI thread once an artwork URL resolve finishes, and starts the image
 * load that fills the view. On success it requests the resolved URL at the size kept by the
 * listener. On failure it goes straight to the plain artwork request through
 * PhotoCollageCellView's static helper, at the same size.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

class ArtworkLoadRunnable implements Runnable {
    final ArtworkLoadListener listener;
    final Exception error;
    final MediaItem.ResolvedUrl resolvedUrl;

    ArtworkLoadRunnable(ArtworkLoadListener listener, Exception error, MediaItem.ResolvedUrl resolvedUrl) {
        this.listener = listener;
        this.error = error;
        this.resolvedUrl = resolvedUrl;
    }

    @Override
    public void run() {
        if (this.error == null) {
            URL url = this.resolvedUrl.getUrl();
            ImageOptions imageOptions = new ImageOptions();
            imageOptions.setQuality(4);
            imageOptions.setMode(1);
            imageOptions.setSampleSize(0);
            imageOptions.setRotate(false);
            imageOptions.setCacheResult(true);
            // Set before the request starts so that, if this request fails,
            // PhotoCollageCellView.imageRequestDidComplete retries with the plain artwork URL
            // instead of clearing the image.
            this.listener.view.loadingResolvedArtwork = true;
            PhotoCollageCellView photoCollageCellView = this.listener.view;
            ImageManager imageManager = ImageManager.getInstance();
            ArtworkLoadListener artworkListener = this.listener;
            // The returned request is stored on the view; while it is non-null, loadImageIfNeeded
            // starts no other request for this cell.
            photoCollageCellView.imageRequest = imageManager.requestImage(url, artworkListener.width, artworkListener.height, 2, imageOptions, artworkListener.view);
            return;
        }
        // Resolving failed, load the plain artwork URL instead
        ArtworkLoadListener artworkListener = this.listener;
        PhotoCollageCellView.startArtworkImageRequest(artworkListener.view, artworkListener.item, artworkListener.width, artworkListener.height);
    }
}
