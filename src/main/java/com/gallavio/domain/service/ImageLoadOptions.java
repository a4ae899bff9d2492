/*
 * Mutable set of per-request image settings. Every flag starts false, a placeholderRes of 0 means
 * no placeholder, and a null transformation means none is applied.
 */
package com.gallavio.domain.service;

import android.graphics.Bitmap;

public class ImageLoadOptions {

    public interface Transformation {
        Bitmap transform(Bitmap source);
        String getKey();
    }

    public boolean skipFade = false;

    public boolean fit = false;

    public boolean noCache = false;

    public boolean centerCrop = false;

    public static ImageLoadOptions create() {
        return new ImageLoadOptions();
    }

    public int placeholderRes = 0;

    public Transformation transformation = null;
}
