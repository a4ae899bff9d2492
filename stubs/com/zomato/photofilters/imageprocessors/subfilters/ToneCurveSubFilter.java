/*
 * Stand-in for the zomato photo filters' tone curve step (package
 * com.zomato.photofilters.imageprocessors.subfilters), which is not served here. Each curve is
 * given by knots (control points, x the input level and y the output level, 0 to 255) and
 * interpolated through them with a natural cubic spline into a 256-entry table; inputs left of
 * the first knot or right of the last take that knot's output. The master (rgb) curve is applied
 * to all three channels, then each channel's own curve; a null curve leaves its channel as it is.
 * Alpha is kept. Done in Java on the bitmap.
 *
 * The knots are the app's own point objects (public float fields x and y): they are read by field
 * name, so that this stand-in compiles without the app's classes.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

public class ToneCurveSubFilter implements SubFilter {

    private final int[] rgbTable;
    private final int[] redTable;
    private final int[] greenTable;
    private final int[] blueTable;

    public ToneCurveSubFilter(Object[] rgbKnots, Object[] redKnots, Object[] greenKnots, Object[] blueKnots) {
        rgbTable = curveTable(rgbKnots);
        redTable = curveTable(redKnots);
        greenTable = curveTable(greenKnots);
        blueTable = curveTable(blueKnots);
    }

    @Override
    public Bitmap process(Bitmap inputImage) {
        PixelBuffer buffer = new PixelBuffer(inputImage);
        int[] pixels = buffer.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000)
                    | redTable[rgbTable[(p >> 16) & 0xff]] << 16
                    | greenTable[rgbTable[(p >> 8) & 0xff]] << 8
                    | blueTable[rgbTable[p & 0xff]];
        }
        return buffer.write();
    }

    /** The 256-entry table of the curve through the knots; the identity for null. */
    static int[] curveTable(Object[] knots) {
        int[] table = new int[256];
        if (knots == null) {
            for (int v = 0; v < 256; v++) {
                table[v] = v;
            }
            return table;
        }
        float[][] points = sortedPoints(knots);
        float[] xs = points[0];
        float[] ys = points[1];
        int n = xs.length;
        if (n < 2) {
            throw new IllegalArgumentException("A curve needs at least two knots with different x");
        }
        float[] second = naturalSplineSecondDerivatives(xs, ys);
        int segment = 0;
        for (int v = 0; v < 256; v++) {
            float value;
            if (v <= xs[0]) {
                value = ys[0];
            } else if (v >= xs[n - 1]) {
                value = ys[n - 1];
            } else {
                while (v > xs[segment + 1]) {
                    segment++;
                }
                float h = xs[segment + 1] - xs[segment];
                float a = (xs[segment + 1] - v) / h;
                float b = (v - xs[segment]) / h;
                value = a * ys[segment] + b * ys[segment + 1]
                        + ((a * a * a - a) * second[segment] + (b * b * b - b) * second[segment + 1]) * h * h / 6f;
            }
            table[v] = PixelBuffer.clamp(value);
        }
        return table;
    }

    /**
     * Second derivatives of the natural cubic spline through the points (zero at both ends), from
     * the tridiagonal system of the spline's continuity conditions.
     */
    private static float[] naturalSplineSecondDerivatives(float[] xs, float[] ys) {
        int n = xs.length;
        float[] second = new float[n];
        float[] u = new float[n];
        for (int i = 1; i < n - 1; i++) {
            float sig = (xs[i] - xs[i - 1]) / (xs[i + 1] - xs[i - 1]);
            float p = sig * second[i - 1] + 2f;
            second[i] = (sig - 1f) / p;
            float slopeDiff = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) - (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
            u[i] = (6f * slopeDiff / (xs[i + 1] - xs[i - 1]) - sig * u[i - 1]) / p;
        }
        second[n - 1] = 0f;
        for (int k = n - 2; k >= 0; k--) {
            second[k] = second[k] * second[k + 1] + u[k];
        }
        second[0] = 0f;
        return second;
    }

    /** The knots' x and y, sorted by x; of knots with the same x the last one given is kept. */
    private static float[][] sortedPoints(Object[] knots) {
        float[][] pairs = new float[knots.length][];
        for (int i = 0; i < knots.length; i++) {
            pairs[i] = new float[] {coordinate(knots[i], "x"), coordinate(knots[i], "y"), i};
        }
        Arrays.sort(pairs, new Comparator<float[]>() {
            @Override
            public int compare(float[] a, float[] b) {
                int byX = Float.compare(a[0], b[0]);
                return byX != 0 ? byX : Float.compare(a[2], b[2]);
            }
        });
        float[] xs = new float[pairs.length];
        float[] ys = new float[pairs.length];
        int count = 0;
        for (float[] pair : pairs) {
            if (count > 0 && xs[count - 1] == pair[0]) {
                ys[count - 1] = pair[1];
            } else {
                xs[count] = pair[0];
                ys[count] = pair[1];
                count++;
            }
        }
        return new float[][] {Arrays.copyOf(xs, count), Arrays.copyOf(ys, count)};
    }

    private static float coordinate(Object knot, String name) {
        if (knot == null) {
            throw new IllegalArgumentException("A curve knot is null");
        }
        try {
            Field field = knot.getClass().getField(name);
            return ((Number) field.get(knot)).floatValue();
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            throw new IllegalArgumentException("A curve knot needs public numeric fields x and y: " + knot, e);
        }
    }
}
