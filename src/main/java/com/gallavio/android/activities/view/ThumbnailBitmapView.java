package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.ui.view.ThumbnailView;

/**
 * An extension of the {@link ThumbnailView} with the ability to show the thumbnail images
 * directly from a bitmap.
 */
public interface ThumbnailBitmapView extends ThumbnailView {

    /**
     * @return true if the given bitmap is ok to be used as is and does not
     * need to be replaced with the fallback thumbnail.
     */
    boolean acceptBitmap(Bitmap bitmap);

    /**
     * Sets the thumbnails preview for this ScreenItem graphically. See also: {@link #setBitmapWithFlag(Bitmap, boolean, com.gallavio.client.ui.view.ThumbnailView.ThumbnailToken)}
     */
    void setBitmap(Bitmap bitmap, ThumbnailToken token);

    /**
     * Sets the thumbnails preview for this ScreenItem graphically together
     * with a flag about the image.
     * Some utility single calls can be found in {@link ThumbnailLoader}.
     */
    void setBitmapWithFlag(Bitmap bitmap, boolean fromCache, ThumbnailToken token);

}
