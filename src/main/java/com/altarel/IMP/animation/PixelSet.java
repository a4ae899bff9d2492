package com.altarel.IMP.animation;

import java.util.Arrays;

/**
 * The colors of one or more frames, as RGB values without alpha, that a palette is built from.
 */
public final class PixelSet
{
    private final int[] colors;

    public PixelSet(int[] pixels)
    {
        colors = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            colors[i] = pixels[i] & 0xffffff;
        }
    }

    public static PixelSet merge(PixelSet first, PixelSet second)
    {
        int[] merged = Arrays.copyOf(first.colors, first.colors.length + second.colors.length);
        System.arraycopy(second.colors, 0, merged, first.colors.length, second.colors.length);
        return new PixelSet(merged);
    }

    /**
     * Keeps every step-th color, which thins the set evenly over all frames.
     */
    public PixelSet reduce(int step)
    {
        int[] reduced = new int[(colors.length + step - 1) / step];
        for (int i = 0, j = 0; i < colors.length; i += step, j++)
        {
            reduced[j] = colors[i];
        }
        return new PixelSet(reduced);
    }

    int size()
    {
        return colors.length;
    }

    int[] colors()
    {
        return colors;
    }
}
