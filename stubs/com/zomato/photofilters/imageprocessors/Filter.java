/*
 * Stand-in for the zomato photo filters' Filter (package com.zomato.photofilters.imageprocessors),
 * which is not served here: a chain of steps (SubFilter) applied in the order added, each to the
 * result of the one before. The library's steps are done in Java on the bitmap's pixels (see the
 * subfilters package); nothing is done in native code. Only the members that the app calls are
 * here.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    private final List<SubFilter> subFilters = new ArrayList<>();

    public Filter() {
    }

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /** Runs every step on the image; returns the final image (null when given null). */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap outputImage = inputImage;
        if (outputImage == null) {
            return null;
        }
        for (SubFilter subFilter : subFilters) {
            outputImage = subFilter.process(outputImage);
        }
        return outputImage;
    }
}
