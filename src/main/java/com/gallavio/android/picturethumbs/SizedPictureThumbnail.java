/*
 * Picture thumbnail with marks off whose fixed pixel size is set once, in the constructor, from
 * getDimension; subclasses may override getDimension.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.widget.FrameLayout;

import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.Size;

public class SizedPictureThumbnail extends PictureThumbnail {

    public SizedPictureThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        // Because this runs inside the constructor, an override of getDimension executes before
        // subclass fields are initialised and must not rely on them.
        Size dimension = getDimension();
        setLayoutParams(new FrameLayout.LayoutParams(dimension.getWidth(),
                                         dimension.getHeight()));
    }

    protected Size getDimension() {
        return PlatformLocator.getMediaUtils().getPrivateStorage();
    }
}
