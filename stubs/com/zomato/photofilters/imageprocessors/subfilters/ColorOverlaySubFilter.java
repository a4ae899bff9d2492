/*
 * Stand-in for the zomato photo filters' colour overlay step (package
 * com.zomato.photofilters.imageprocessors.subfilters), which is not served here: adds depth times
 * each colour weight (0 to 1) to that channel of every pixel, e.g. depth 255 and red 0.4 adds 102
 * to red; clamped to 0..255, alpha kept. Done in Java on the bitmap.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class ColorOverlaySubFilter implements SubFilter {

    private final int colorOverlayDepth;
    private final float colorOverlayRed;
    private final float colorOverlayGreen;
    private final float colorOverlayBlue;

    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        this.colorOverlayDepth = depth;
        this.colorOverlayRed = red;
        this.colorOverlayGreen = green;
        this.colorOverlayBlue = blue;
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        int addRed = Math.round(colorOverlayDepth * colorOverlayRed);
        int addGreen = Math.round(colorOverlayDepth * colorOverlayGreen);
        int addBlue = Math.round(colorOverlayDepth * colorOverlayBlue);
        PixelBuffer buffer = new PixelBuffer(inputImage);
        int[] pixels = buffer.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000)
                    | PixelBuffer.clamp(((p >> 16) & 0xff) + addRed) << 16
                    | PixelBuffer.clamp(((p >> 8) & 0xff) + addGreen) << 8
                    | PixelBuffer.clamp((p & 0xff) + addBlue);
        }
        return buffer.write();
    }
}
