package com.gallavio.util;

/**
 * The size, in pixels, that a thumbnail is shown at.
 */
public class ThumbnailSize {

    /**
     * No size requirement: any available thumbnail is big enough.
     */
    public static final ThumbnailSize DEFAULT = new ThumbnailSize(0, 0);

    private final int width;
    private final int height;

    public ThumbnailSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
