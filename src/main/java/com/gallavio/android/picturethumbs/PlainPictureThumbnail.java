/*
 * Picture thumbnail with marks turned off that fills its parent, using plain ViewGroup layout
 * params set when it is built.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.view.ViewGroup;

public class PlainPictureThumbnail extends PictureThumbnail {

    public PlainPictureThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
