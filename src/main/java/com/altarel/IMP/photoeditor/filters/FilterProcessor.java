/*
 * Produces a filtered copy of a photo. apply draws the source into a new ARGB_8888 bitmap of the
 * same size, through a paint whose color filter is the matrix that colorMatrix builds for the
 * chosen filter. colorMatrix combines saturation, contrast, per-channel scale and axis rotation
 * matrices with concat, which applies its arguments in the order given. ORIGINAL and any filter
 * without a case yield no matrix, so apply then draws a plain copy.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.altarel.IMP.realtimes.RealTimesFilter;

/**
 * Applies a story filter to a photo as a color matrix. The result is a new bitmap; ORIGINAL gives
 * an unchanged copy.
 */
public final class FilterProcessor {

    private FilterProcessor() {
    }

    public static Bitmap apply(Bitmap source, RealTimesFilter filter, Context context) {
        // The source is only read; the filtered pixels go into this new bitmap of equal size.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = colorMatrix(filter);
        // Without a matrix no color filter is set, so drawing copies the pixels as they are.
        if (matrix != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * The color matrix of the filter, in the 4x5 form of {@link ColorMatrix}; null for ORIGINAL.
     * Stories render with the same matrices.
     */
    public static ColorMatrix colorMatrix(RealTimesFilter filter) {
        switch (filter) {
            case SEPIA:
                return new ColorMatrix(new float[] {
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0 });
            case BLACK_AND_WHITE:
                return saturation(0f);
            case NOIR:
                // Converts to grey first, then contrast 1.5 spreads the grey levels away from 128.
                return concat(saturation(0f), contrast(1.5f));
            case VIBRANT:
                return saturation(1.6f);
            case LIVELY:
                return concat(saturation(1.3f), contrast(1.1f));
            case LIVELY_WARM:
                // After the lively steps, red is raised and blue lowered by 10%, so a red of 200
                // becomes 220.
                return concat(concat(saturation(1.3f), contrast(1.1f)), scale(1.1f, 1.0f, 0.9f));
            case LIVELY_FRESH:
                return concat(concat(saturation(1.3f), contrast(1.1f)), scale(0.95f, 1.03f, 1.08f));
            case NIGHT_FALL:
                return concat(saturation(0.7f), scale(0.75f, 0.8f, 1.0f));
            case POSTER:
                return concat(saturation(1.5f), contrast(2.0f));
            case AVANTGARDE:
                return concat(saturation(0.5f), scale(1.1f, 0.9f, 1.1f));
            case AZURE:
                return concat(saturation(0.8f), scale(0.85f, 1.0f, 1.2f));
            case SURREAL:
                return concat(hue(60f), saturation(1.4f));
            case NOSTALGIA:
                return concat(concat(contrast(0.8f), saturation(0.6f)), scale(1.08f, 1.0f, 0.85f));
            case INSTANT:
                return concat(concat(contrast(0.9f), saturation(0.85f)), scale(1.05f, 1.02f, 0.92f));
            case ORIGINAL:
            default:
                return null;
        }
    }

    private static ColorMatrix saturation(float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        return matrix;
    }

    /**
     * Stretches the channels around mid grey.
     */
    private static ColorMatrix contrast(float contrast) {
        // The offset keeps 128 fixed. With contrast 1.5 the offset is -64, so 128 stays 128, 200
        // becomes 236, and 40 becomes -4, which ColorMatrix clamps to 0.
        float offset = 128f * (1f - contrast);
        return new ColorMatrix(new float[] {
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0 });
    }

    private static ColorMatrix scale(float red, float green, float blue) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(red, green, blue, 1f);
        return matrix;
    }

    private static ColorMatrix hue(float degrees) {
        ColorMatrix matrix = new ColorMatrix();
        // Rotates by the same angle about the red, green and blue axes in turn, with the red
        // rotation applied first.
        matrix.setRotate(0, degrees);
        ColorMatrix green = new ColorMatrix();
        green.setRotate(1, degrees);
        ColorMatrix blue = new ColorMatrix();
        blue.setRotate(2, degrees);
        return concat(concat(matrix, green), blue);
    }

    private static ColorMatrix concat(ColorMatrix first, ColorMatrix second) {
        ColorMatrix result = new ColorMatrix();
        // setConcat(a, b) gives a times b, which applies b before a. The arguments are swapped
        // here so that first runs before second; for NOIR, the grey conversion therefore comes
        // before the contrast.
        result.setConcat(second, first);
        return result;
    }
}
