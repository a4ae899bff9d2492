/*
 * Picture thumbnail that fills its parent. Any layout params passed in are replaced with
 * match-parent frame params, the measure specs pass through unchanged, and no default border is
 * created.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.Size;

public class FullScreenPictureThumbnail extends SizedPictureThumbnail {

    public FullScreenPictureThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected Size getDimension() {
        // This is only reached from the SizedPictureThumbnail constructor. The size it returns is
        // applied there, but the setLayoutParams override below then replaces it with match-parent
        // params.
        return PlatformLocator.getMediaUtils().getStorage();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected Drawable createDefaultBorder(Context context) {
        return null;
    }

    @Override
    protected int[] computeMeasureSpecs(int widthSpec, int heightSpec) {
        // The measure specs pass through unchanged
        return new int[] {widthSpec, heightSpec};
    }
}
