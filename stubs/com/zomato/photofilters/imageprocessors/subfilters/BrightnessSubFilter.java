/*
 * Stand-in for the zomato photo filters' brightness step (package
 * com.zomato.photofilters.imageprocessors.subfilters), which is not served here: adds the
 * brightness (-255 to 255) to the red, green and blue of every pixel, clamped to 0..255; alpha
 * is kept. Done in Java on the bitmap.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {

    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        PixelBuffer buffer = new PixelBuffer(inputImage);
        int[] pixels = buffer.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000)
                    | PixelBuffer.clamp(((p >> 16) & 0xff) + brightness) << 16
                    | PixelBuffer.clamp(((p >> 8) & 0xff) + brightness) << 8
                    | PixelBuffer.clamp((p & 0xff) + brightness);
        }
        return buffer.write();
    }
}
