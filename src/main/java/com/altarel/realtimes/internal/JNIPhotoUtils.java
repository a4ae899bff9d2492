package com.altarel.realtimes.internal;

/**
 * Pixel operations of the photo utilities on ARGB pixel arrays of width x height, done in place
 * (alpha is kept). The operations run in Java.
 */
public class JNIPhotoUtils
{
    // share of the darkest and of the brightest pixels that auto adjust clips
    private static final float CLIP_FRACTION = 0.005f;

    /**
     * Auto adjust: stretches the levels of the photo to the full range and sets its mid tones to
     * mid grey. result gets {needs adjustment (1 or 0), black level, white level, gamma}; the
     * pixels are changed only when an adjustment is needed.
     */
    public void adjustPhoto(int[] pixels, int width, int height, float[] result)
    {
        calculateAutoAdjustParameters(pixels, width, height, result);
        if (result[0] == 1.0f)
        {
            applyLevels(pixels, width * height, result[1], result[2], result[3]);
        }
    }

    /**
     * Computes the auto adjust parameters of adjustPhoto without changing the pixels.
     */
    public void calculateAutoAdjustParameters(int[] pixels, int width, int height, float[] result)
    {
        int count = width * height;
        int[] histogram = new int[256];
        for (int i = 0; i < count; i++)
        {
            histogram[luma(pixels[i])]++;
        }

        int clip = Math.round(count * CLIP_FRACTION);
        int black = 0;
        for (int sum = 0; black < 255 && sum + histogram[black] <= clip; black++)
        {
            sum += histogram[black];
        }
        int white = 255;
        for (int sum = 0; white > 0 && sum + histogram[white] <= clip; white--)
        {
            sum += histogram[white];
        }
        if (white <= black)
        {
            // a flat photo: nothing to stretch
            result[0] = 0;
            result[1] = 0;
            result[2] = 255;
            result[3] = 1;
            return;
        }

        // the gamma that brings the median level, once stretched, to mid grey
        int median = 0;
        for (int sum = 0; median < 255 && (sum += histogram[median]) < count / 2; median++)
        {
        }
        float stretched = Math.max(0.01f, Math.min(0.99f, (median - black) / (float) (white - black)));
        float gamma = (float) (Math.log(0.5) / Math.log(stretched));
        gamma = Math.max(0.5f, Math.min(2.0f, gamma));

        boolean needed = black > 4 || white < 251 || Math.abs(gamma - 1.0f) > 0.05f;
        result[0] = needed ? 1 : 0;
        result[1] = black;
        result[2] = white;
        result[3] = gamma;
    }

    /**
     * Maps each channel through a tone curve: curve holds, for each level 0..255, its target
     * level, and strength scales the change (1 applies the curve as is).
     */
    public void autoenhance(int[] pixels, int width, int height, float[] curve, float strength)
    {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
        {
            table[i] = clamp(i + (curve[i] - i) * strength);
        }
        applyTable(pixels, width * height, table);
    }

    /**
     * Adjusts contrast (1 keeps it) around mid grey, tint (0 keeps it; positive moves towards
     * green, negative towards magenta) and gamma (1 keeps it; above 1 lightens), then applies the
     * color filter: 0 for none, opaque white for black and white, else the color blended over the
     * photo by its alpha.
     */
    public void adjustColors(int[] pixels, int width, int height, float contrast, float tint, float gamma, int filterColor)
    {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
        {
            float v = (i - 128f) * contrast + 128f;
            v = Math.max(0f, Math.min(255f, v));
            table[i] = clamp((float) (255.0 * Math.pow(v / 255.0, 1.0 / gamma)));
        }

        boolean blackAndWhite = filterColor == 0xFFFFFFFF;
        float alpha = blackAndWhite ? 0f : ((filterColor >>> 24) & 0xFF) / 255f;
        int fr = (filterColor >> 16) & 0xFF;
        int fg = (filterColor >> 8) & 0xFF;
        int fb = filterColor & 0xFF;
        float greenShift = tint * 32f;

        int count = width * height;
        for (int i = 0; i < count; i++)
        {
            int p = pixels[i];
            int r = table[(p >> 16) & 0xFF];
            int g = clamp(table[(p >> 8) & 0xFF] + greenShift);
            int b = table[p & 0xFF];
            if (blackAndWhite)
            {
                int y = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                r = y;
                g = y;
                b = y;
            }
            else if (filterColor != 0)
            {
                r = clamp(r * (1f - alpha) + fr * alpha);
                g = clamp(g * (1f - alpha) + fg * alpha);
                b = clamp(b * (1f - alpha) + fb * alpha);
            }
            pixels[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Finds the crop of cropRatio (width / height, not wider than imageRatio) that keeps the most
     * detail: the crop has the full height and is placed where the columns hold the most edges,
     * the centre winning ties. faceRects and faceCount are the faces to keep in the crop (left,
     * top, right, bottom each); result gets {left, top, right, bottom}.
     */
    public void cropPhoto(int[] pixels, int[] faceRects, int faceCount, int width, int height, float imageRatio, float cropRatio, int[] result)
    {
        int cropWidth = Math.max(1, Math.min(width, Math.round(height * cropRatio)));

        long[] columnEnergy = new long[width];
        for (int y = 0; y < height; y++)
        {
            int row = y * width;
            for (int x = 1; x < width; x++)
            {
                columnEnergy[x] += Math.abs(luma(pixels[row + x]) - luma(pixels[row + x - 1]));
            }
        }

        // the faces must lie inside the crop where the crop is wide enough for them
        int minLeft = 0;
        int maxLeft = width - cropWidth;
        for (int f = 0; f < faceCount; f++)
        {
            int faceLeft = faceRects[f * 4];
            int faceRight = faceRects[f * 4 + 2];
            if (faceRight - faceLeft <= cropWidth)
            {
                minLeft = Math.max(minLeft, faceRight - cropWidth);
                maxLeft = Math.min(maxLeft, faceLeft);
            }
        }
        if (minLeft > maxLeft)
        {
            minLeft = 0;
            maxLeft = width - cropWidth;
        }

        long window = 0;
        for (int x = 0; x < cropWidth; x++)
        {
            window += columnEnergy[x];
        }
        int centre = (width - cropWidth) / 2;
        int bestLeft = -1;
        long bestEnergy = -1;
        for (int left = 0; left <= width - cropWidth; left++)
        {
            if (left > 0)
            {
                window += columnEnergy[left + cropWidth - 1] - columnEnergy[left - 1];
            }
            if (left < minLeft || left > maxLeft)
            {
                continue;
            }
            if (window > bestEnergy || (window == bestEnergy && Math.abs(left - centre) < Math.abs(bestLeft - centre)))
            {
                bestEnergy = window;
                bestLeft = left;
            }
        }

        result[0] = bestLeft;
        result[1] = 0;
        result[2] = bestLeft + cropWidth;
        result[3] = height;
    }

    private static void applyLevels(int[] pixels, int count, float black, float white, float gamma)
    {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
        {
            float v = Math.max(0f, Math.min(1f, (i - black) / (white - black)));
            table[i] = clamp((float) (255.0 * Math.pow(v, gamma)));
        }
        applyTable(pixels, count, table);
    }

    private static void applyTable(int[] pixels, int count, int[] table)
    {
        for (int i = 0; i < count; i++)
        {
            int p = pixels[i];
            pixels[i] = (p & 0xFF000000)
                    | (table[(p >> 16) & 0xFF] << 16)
                    | (table[(p >> 8) & 0xFF] << 8)
                    | table[p & 0xFF];
        }
    }

    private static int luma(int p)
    {
        return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
    }

    private static int clamp(float v)
    {
        return Math.round(Math.max(0f, Math.min(255f, v)));
    }
}
