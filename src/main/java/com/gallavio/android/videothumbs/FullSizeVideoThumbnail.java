/*
 * Video thumbnail with marks off that fills its parent frame and returns measure specs unchanged;
 * the video plugin uses it for grid cells.
 */
package com.gallavio.android.videothumbs;

import android.app.Activity;
import android.widget.FrameLayout;

public class FullSizeVideoThumbnail extends VideoThumbnail {

    public FullSizeVideoThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected int[] computeMeasureSpecs(int widthSpec, int heightSpec) {
        return new int[] {widthSpec, heightSpec};
    }
}
