package com.altarel.IMP.animation;

/**
 * One GIF frame ready to be written: its size, the palette its indices refer to and its
 * LZW-compressed image data.
 */
public final class EncodedFrame
{
    final int width;
    final int height;
    final int[] palette;
    final int minCodeSize;
    final byte[] data;

    EncodedFrame(int width, int height, int[] palette, int minCodeSize, byte[] data)
    {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.minCodeSize = minCodeSize;
        this.data = data;
    }
}
