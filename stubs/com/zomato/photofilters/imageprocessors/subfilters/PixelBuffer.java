/*
 * Part of the stand-in for the zomato photo filters (see Filter): reads a bitmap's pixels and
 * writes them back, into the same bitmap when it is mutable, else into a mutable copy.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

final class PixelBuffer {

    final Bitmap bitmap;
    final int width;
    final int height;
    final int[] pixels;

    PixelBuffer(Bitmap source) {
        bitmap = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    Bitmap write() {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    static int clamp(float value) {
        return clamp(Math.round(value));
    }
}
