/*
 * Stand-in for the zomato photo filters' contrast step (package
 * com.zomato.photofilters.imageprocessors.subfilters), which is not served here: scales each
 * channel's distance from mid-grey (128) by the contrast, so 1 keeps the image, more than 1
 * raises contrast and less lowers it; clamped to 0..255, alpha kept. Done in Java on the bitmap.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {

    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = PixelBuffer.clamp((v - 128) * contrast + 128);
        }
        PixelBuffer buffer = new PixelBuffer(inputImage);
        int[] pixels = buffer.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000)
                    | table[(p >> 16) & 0xff] << 16
                    | table[(p >> 8) & 0xff] << 8
                    | table[p & 0xff];
        }
        return buffer.write();
    }
}
