/*
 * Stand-in for Mobile Vision's Frame (com.google.android.gms:play-services-vision), which is not
 * served here: an image handed to a detector. Only bitmap frames are used by the app, so only
 * those are here.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder() {
        }

        public Builder setBitmap(Bitmap image) {
            this.bitmap = image;
            return this;
        }

        public Frame build() {
            if (bitmap == null) {
                throw new IllegalStateException("Missing image data. Call setBitmap to specify the image");
            }
            return new Frame(bitmap);
        }
    }
}
