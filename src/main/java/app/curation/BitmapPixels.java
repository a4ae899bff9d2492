/*
 * Wraps an Android Bitmap and copies its pixels on first request into an int array, one ARGB int
 * per pixel in row-major order, which toBitmap turns back into a new ARGB_8888 bitmap.
 */
package app.curation;

import android.graphics.Bitmap;

/**
 * BitmapPixels holds raw pixels in RGB int format.
 */
public class BitmapPixels {

    private Bitmap bitmap;
    private int[] pixels;

    public BitmapPixels(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap toBitmap() {
        return Bitmap.createBitmap(getPixels(),
                0, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int[] getPixels() {
        // The copy is made once, so later changes to the bitmap are not seen here.
        if (pixels == null) {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return pixels;
    }

}
