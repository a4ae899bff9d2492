/*
 * Contract for getting an image by URL, either as a deferred Bitmap result or loaded straight into
 * an ImageView.
 */
package com.gallavio.domain.service;

import android.graphics.Bitmap;

import io.reactivex.Maybe;

public interface ImageLoader {
    Maybe<Bitmap> load(String url, ImageLoadOptions options);

    void loadInto(String url, android.widget.ImageView img, ImageLoadOptions options);
}
