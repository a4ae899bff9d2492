/*
 * Mosaic video thumbnail with marks off that hides its play icon each time an image view is
 * created, so only the frame image shows.
 */
package com.gallavio.android.videothumbs;

import android.app.Activity;
import android.widget.ImageView;

import com.gallavio.android.picturethumbs.VideoMosaicThumbnail;

public class VideoThumbnailNoPlayIcon extends VideoMosaicThumbnail {

    public VideoThumbnailNoPlayIcon(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        ImageView image = super.createImageView(activity);
        setPlayIconHidden(true);
        return image;
    }
}
