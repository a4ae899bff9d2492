package com.altarel.IMP.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a palette of at most maxColors colors by median cut: the box of colors with the widest
 * channel range is split at its median until there are enough boxes, and each box contributes its
 * mean color. Colors are then mapped to their nearest palette entry.
 */
public final class MedianCutQuantizer
{
    private final int[] palette;
    private final Map<Integer, Integer> indexCache = new HashMap<>();

    private static final class Box
    {
        final int[] colors;
        final int from;
        final int to;

        Box(int[] colors, int from, int to)
        {
            this.colors = colors;
            this.from = from;
            this.to = to;
        }

        int size()
        {
            return to - from;
        }

        /**
         * The shift (16 red, 8 green, 0 blue) of the channel with the widest range, and the range.
         */
        int[] widestChannel()
        {
            int best = 16;
            int bestRange = -1;
            for (int shift = 16; shift >= 0; shift -= 8)
            {
                int min = 255, max = 0;
                for (int i = from; i < to; i++)
                {
                    int v = (colors[i] >> shift) & 0xff;
                    if (v < min) min = v;
                    if (v > max) max = v;
                }
                if (max - min > bestRange)
                {
                    bestRange = max - min;
                    best = shift;
                }
            }
            return new int[] { best, bestRange };
        }

        int meanColor()
        {
            long r = 0, g = 0, b = 0;
            for (int i = from; i < to; i++)
            {
                r += (colors[i] >> 16) & 0xff;
                g += (colors[i] >> 8) & 0xff;
                b += colors[i] & 0xff;
            }
            int n = Math.max(1, size());
            return (int) ((r / n) << 16 | (g / n) << 8 | (b / n));
        }
    }

    public MedianCutQuantizer(PixelSet pixels, int maxColors)
    {
        int[] colors = pixels.colors().clone();
        List<Box> boxes = new ArrayList<>();
        boxes.add(new Box(colors, 0, colors.length));

        while (boxes.size() < maxColors)
        {
            Box widest = null;
            int widestRange = 0;
            int shift = 0;
            for (Box box : boxes)
            {
                if (box.size() < 2)
                    continue;
                int[] channel = box.widestChannel();
                if (channel[1] > widestRange)
                {
                    widestRange = channel[1];
                    widest = box;
                    shift = channel[0];
                }
            }
            if (widest == null)
                break;

            sortByChannel(widest, shift);
            int median = widest.from + widest.size() / 2;
            boxes.remove(widest);
            boxes.add(new Box(colors, widest.from, median));
            boxes.add(new Box(colors, median, widest.to));
        }

        palette = new int[boxes.size()];
        for (int i = 0; i < palette.length; i++)
        {
            palette[i] = boxes.get(i).meanColor();
        }
    }

    private static void sortByChannel(Box box, int shift)
    {
        // sort the channel value and the color together by packing the channel value on top
        long[] keyed = new long[box.size()];
        for (int i = 0; i < keyed.length; i++)
        {
            int c = box.colors[box.from + i];
            keyed[i] = ((long) ((c >> shift) & 0xff) << 32) | (c & 0xffffffffL);
        }
        Arrays.sort(keyed);
        for (int i = 0; i < keyed.length; i++)
        {
            box.colors[box.from + i] = (int) keyed[i];
        }
    }

    /**
     * The palette as RGB values; it has at most maxColors entries.
     */
    public int[] getPalette()
    {
        return palette;
    }

    /**
     * The index of the palette entry nearest to the color; alpha is ignored.
     */
    public synchronized int indexOf(int color)
    {
        int rgb = color & 0xffffff;
        Integer cached = indexCache.get(rgb);
        if (cached != null)
            return cached;

        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++)
        {
            int dr = r - ((palette[i] >> 16) & 0xff);
            int dg = g - ((palette[i] >> 8) & 0xff);
            int db = b - (palette[i] & 0xff);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance)
            {
                bestDistance = distance;
                best = i;
            }
        }
        indexCache.put(rgb, best);
        return best;
    }
}
