/*
 * Holds the color filter options and helpers that turn them into colors, plus a vignette pass over
 * a bitmap. createVignette draws into a new bitmap and leaves the source as it was. getTintColor
 * and the enum's lookups give overlay and swatch colors, and each throws IllegalArgumentException
 * for options it does not list.
 */
package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class ColorFilterUtils {

    public static Bitmap createVignette(Bitmap source, float vignette) {

        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        int middleX = source.getWidth() / 2;
        int middleY = source.getHeight() / 2;
        // The gradient reaches two thirds of the shorter side, e.g. 600 for a 900 x 1200 bitmap;
        // past that, CLAMP repeats the last color, so the corners get the full alpha.
        float radius = Math.abs(Math.min(source.getWidth(), source.getHeight())) / 1.5f;

        // RGB only; the alpha of each gradient stop is set below
        final int darkColor = vignette > 0 ? 0 : 0xFFFFFF;

        // Alpha ramps over the stops as 0, |v|/10, 3|v|/10, 6|v|/10 and |v|, each capped at 255:
        // vignette 100 gives 0, 10, 30, 60, 100 over black, -200 gives 0, 20, 60, 120, 200 over
        // white, and 0 leaves the copy unchanged.
        int[] colors = {darkColor, Math.min(0xFF, Math.round(Math.abs(vignette) / 10f)) << 24 | darkColor, Math.min(0xFF, Math.round(Math.abs(vignette) * 3f / 10f)) << 24 | darkColor, Math.min(0xFF, Math.round(Math.abs(vignette) * 6f / 10f)) << 24 | darkColor, Math.min(0xFF, Math.round(Math.abs(vignette))) << 24 | darkColor};
        float[] positions = {0.3f, 0.45f, 0.6f, 0.75f, 1f};

        RadialGradient gradient = new RadialGradient(middleX, middleY, radius, colors, positions, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        // The source is drawn first so the gradient rectangle below is blended over it.
        canvas.drawBitmap(source, 0, 0, new Paint());
        canvas.drawRect(0, 0, source.getWidth(), source.getHeight(), paint);
        return bitmap;
    }

    public static int getTintColor(ColorFilterOption option) {
        if (option == ColorFilterOption.NONE) {
            // NONE yields 0, which as an ARGB color is fully transparent.
            return 0;
        } else if (option == ColorFilterOption.BLACK_AND_WHITE) {
            return 0xFFFFFFFF;
        } else {
            // WHITE and BLACK also reach getOverlayColor, which has no case for them and throws.
            return ColorFilterOption.getOverlayColor(option);
        }
    }

    public enum ColorFilterOption {
        NONE,

        WHITE,
        RED,
        YELLOW,
        GREEN,
        BLUE,
        PURPLE,
        PINK,
        BLACK_AND_WHITE,
        BLACK;


        /**
         * Each overlay color shares the RGB of its getSwatchColor entry but has a lower alpha
         * byte.
         */
        private static int getOverlayColor(ColorFilterOption option) {
            switch (option) {
                case RED:
                    return 0x26FF0033;
                case GREEN:
                    return 0x267ED321;
                case BLUE:
                    return 0x260088FF;
                case PINK:
                    return 0x26FF00BC;
                case PURPLE:
                    return 0x269013FE;
                case YELLOW:
                    return 0x26FFAA00;
            }

            throw new IllegalArgumentException("Illegal option");
        }

        /**
         * Has no case for NONE or BLACK_AND_WHITE; ColorFilterAdapter draws those swatches from
         * drawables instead.
         */
        public static int getSwatchColor(ColorFilterOption option) {
            switch (option) {
                case WHITE:
                    return 0xFFFFFFFF;
                case BLACK:
                    return 0xFF000000;
                case RED:
                    return 0xFFFF0033;
                case YELLOW:
                    return 0xFFFFAA00;
                case GREEN:
                    return 0xFF7ED321;
                case BLUE:
                    return 0xFF0088FF;
                case PURPLE:
                    return 0xFF9013FE;
                case PINK:
                    return 0xFFFF00BC;
            }

            throw new IllegalArgumentException("Illegal option");
        }
    }
}
