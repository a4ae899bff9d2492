/*
 * Video thumbnail for mosaic cells. It uses the mosaic layout and image view id, passes the
 * measure specs through unchanged, and adds setPlayIconHidden so subclasses can show or hide the
 * play icon.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.videothumbs.VideoThumbnail;

public class VideoMosaicThumbnail extends VideoThumbnail {

    public VideoMosaicThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideo_mosaic_thumbnail;
    }

    protected void setPlayIconHidden(final boolean hidden) {
        // The visibility change goes through runOnUiThread so the view is touched on the UI
        // thread. The layout must contain the play image, because the lookup result is used
        // without a null check.
        runOnUiThread(new Runnable() {
            public void run() {
                ImageView playImage =
                        (ImageView)findViewById(R.id.videothumbnail_img_play);
                if (hidden) {
                    playImage.setVisibility(View.GONE);
                } else {
                    playImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb_mosaic;
    }

    @Override
    protected int[] computeMeasureSpecs(int widthSpec, int heightSpec) {
        return new int[] {widthSpec, heightSpec};
    }
}
