/*
 * Stand-in for the zomato photo filters' saturation step (package
 * com.zomato.photofilters.imageprocessors.subfilters), which is not served here: moves each pixel
 * from its grey level (luma 0.299 R + 0.587 G + 0.114 B) by the level, so 0 gives grey, 1 keeps
 * the image and more than 1 strengthens colour; clamped to 0..255, alpha kept. Done in Java on
 * the bitmap.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubFilter implements SubFilter {

    private final float level;

    public SaturationSubFilter(float level) {
        this.level = level;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        PixelBuffer buffer = new PixelBuffer(inputImage);
        int[] pixels = buffer.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            pixels[i] = (p & 0xff000000)
                    | PixelBuffer.clamp(grey + (r - grey) * level) << 16
                    | PixelBuffer.clamp(grey + (g - grey) * level) << 8
                    | PixelBuffer.clamp(grey + (b - grey) * level);
        }
        return buffer.write();
    }
}
