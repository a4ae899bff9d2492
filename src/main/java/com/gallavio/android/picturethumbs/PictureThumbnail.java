/*
 * Base picture thumbnail built on MediaThumbnailView. It supplies the layout, image view id and
 * selected-overlay layout, returns 0 and -1 for the placeholder and fixed-image ids, and loads
 * provider thumbnails from the image MediaStore. Subclasses override only the ids and sizing and
 * reuse this loading.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.MediaThumbnailView;

public class PictureThumbnail extends MediaThumbnailView {

    public PictureThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected Bitmap loadProviderThumbnail(long itemId) {
        ContentResolver cr = getContext().getContentResolver();
        // The mini thumbnail is requested with null decode options, so default decoding applies.
        return MediaStore.Images.Thumbnails.getThumbnail(cr, itemId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }
}
