package com.gallavio.util;

/**
 * A width and a height, in pixels: the size of a thumbnail flavour.
 */
public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the distance between the two sizes seen as points (width, height)
     */
    public double distanceTo(Size other) {
        double dw = (double) width - other.width;
        double dh = (double) height - other.height;
        return Math.sqrt(dw * dw + dh * dh);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
