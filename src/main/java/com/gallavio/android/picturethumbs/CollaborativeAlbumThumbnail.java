/*
 * Picture thumbnail for album covers. It inflates the cover layout, turns marks off when it is
 * built, ignores highlight requests and supplies no default border, so only the cover image is
 * drawn.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import bd.com.robi.mydrive.R;

public class CollaborativeAlbumThumbnail extends PictureThumbnail {

    public CollaborativeAlbumThumbnail(Activity activity) {
        super(activity);
        // Marks are turned off once here, and nothing in this class turns them back on.
        setMarksEnabled(false);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwcollaborativealbumcover;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumb_imgcover;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // No special highlight in this case
    }

    @Override
    protected Drawable createDefaultBorder(Context context) {
        return null;
    }
}
