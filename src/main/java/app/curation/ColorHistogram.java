/*
 * Counts pixel colours into a fixed number of bins, either by luminance or per RGB channel, and
 * can regroup a histogram into fewer bins whose values sum to 1.
 */
package app.curation;

import android.graphics.Color;

public class ColorHistogram {

    public static int[] buildHistogram(int[] pixels, int nBins, boolean isGrayscale) {

        int histogram[] = new int[nBins];
        int histogramR[] = new int[nBins];
        int histogramG[] = new int[nBins];
        int histogramB[] = new int[nBins];

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];

            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);

            if (isGrayscale) {
                float luminance = 0.299f * r + 0.587f * g + 0.114f * b;
                // Dividing by 256 keeps the index below nBins: with 16 bins, luminance 255 gives
                // (255/256)*16 = 15.94, so index 15.
                int histIndex = (int) ((luminance / 256f) * nBins);
                histogram[histIndex]++;
            } else {
                histogramR[(int) ((r / 256f) * nBins)]++;
                histogramG[(int) ((g / 256f) * nBins)]++;
                histogramB[(int) ((b / 256f) * nBins)]++;
            }
        }

        if (!isGrayscale) {
            for (int i = 0; i < nBins; i++) {
                // In colour mode each bin keeps the largest of its R, G and B counts, so the bins
                // no longer add up to the pixel count.
                int max = Math.max(histogramR[i], Math.max(histogramG[i], histogramB[i]));
                histogram[i] = max;
            }
        }

        return histogram;
    }

    public static float[] normalizeHistogram(int[] histogram, int nBins) {
        float[] normalized = new float[nBins];

        // Bucket We need to group the pixels as we decrease the number of bins
        float step = (float) histogram.length / (float) nBins;

        // Example: 256 entries regrouped into 16 bins give a step of 16, so entries 0 to 15 go to
        // bin 0 and entry 255 goes to bin 15.
        for(int i = 0; i < histogram.length; i++) {
            int bin = (int)(i/step);
            normalized[bin] += (float) histogram[i];
        }

        // Normalize
        float sum = 0;
        for (int i = 0; i < nBins; i++) {
            sum += normalized[i];
        }
        for (int i = 0; i < nBins; i++) {
            // If every count is zero, sum is 0 and each result becomes NaN.
            normalized[i] = normalized[i] / sum;
        }

        return normalized;
    }
}
