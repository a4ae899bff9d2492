package com.altarel.IMP.activity.photocollageeditor;

/**
 * Shape of a photo or a collage cell: taller than wide, wider than tall, or about square (sides
 * within 10% of each other).
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    SQUARE;

    public static Orientation fromSize(double width, double height) {
        if (width <= 0 || height <= 0) {
            return SQUARE;
        }
        double ratio = width / height;
        if (ratio > 1.1) {
            return LANDSCAPE;
        }
        if (ratio < 1.0 / 1.1) {
            return PORTRAIT;
        }
        return SQUARE;
    }
}
