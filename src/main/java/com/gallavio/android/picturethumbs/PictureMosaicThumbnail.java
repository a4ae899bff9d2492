package com.gallavio.android.picturethumbs;

import android.app.Activity;

import bd.com.robi.mydrive.R;

/**
 * Mosaic-layout picture thumbnail that decodes the bitmap at full size.
 */
public class PictureMosaicThumbnail extends PictureThumbnail {

    public PictureMosaicThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicture_mosaic_thumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb_mosaic;
    }

    @Override
    protected int[] computeSampleSize(int bitmapWidth, int bitmapHeight) {
        // No downsampling: the decode size equals the bitmap size.
        return new int[] {bitmapWidth, bitmapHeight};
    }
}
