/*
 * Picture thumbnail for mosaic cells. It swaps in the mosaic layout and image view id, and returns
 * the width and height measure specs unchanged instead of using the base computation.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;

import bd.com.robi.mydrive.R;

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
    protected int[] computeMeasureSpecs(int widthSpec, int heightSpec) {
        // The measure specs pass through unchanged.
        return new int[] {widthSpec, heightSpec};
    }
}
