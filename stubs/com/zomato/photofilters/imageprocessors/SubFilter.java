/*
 * Stand-in for the zomato photo filters' filter step interface (package
 * com.zomato.photofilters.imageprocessors), which is not served here: one step of a Filter,
 * applied to a bitmap. The app writes its own steps too.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {

    /** Applies the step and returns the result, which may be the given bitmap changed in place. */
    Bitmap process(Bitmap inputImage);
}
