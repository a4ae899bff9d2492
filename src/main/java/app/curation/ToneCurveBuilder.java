/*
 * Builds and caches a 256-entry tone curve from a bitmap's pixels. build passes the pixels through
 * the provider, reads the 256-entry result as a histogram, and reduces it to four shares with
 * ColorHistogram.normalizeHistogram. Those shares are pulled toward 0.25, clamped, rebalanced to
 * sum to 1 and accumulated into breakpoints. A piecewise linear curve through the breakpoints is
 * then scaled to 0..255, with flat ends over empty histogram tails.
 */
package app.curation;

public abstract class ToneCurveBuilder {
    /**
     * Null until the first build; later builds leave it unchanged.
     */
    public float[] curve;
    protected final IntArrayTransform provider;

    public ToneCurveBuilder(IntArrayTransform intArrayTransform) {
        this.provider = intArrayTransform;
    }

    /**
     * Runs only when the clamped shares sum below 1, which requires a share under 0.25, so delta
     * is positive. Those shares restart from their unclamped value and take the shortfall in
     * proportion to their distance from 0.25, so all four sum to 1. Example: 0.20, 0.22, 0.28,
     * 0.29 give 0.20625 and 0.22375.
     */
    private void raiseBelow(float[] in, float[] tv) {
        float delta = 0.0F;
        float sumbelow = 0.0F;

        for (int i = 0; i < 4; i++) {
            if (in[i] < 0.25) {
                sumbelow += in[i];
                delta = (float) ((double) delta + (0.25 - (double) in[i]));
            } else {
                sumbelow += tv[i];
            }
        }

        float remainder = 1.0F - sumbelow;

        for (int i = 0; i < 4; i++) {
            if (in[i] < 0.25) {
                tv[i] = in[i] + (0.25F - in[i]) / delta * remainder;
            }
        }
    }

    public void build(BitmapPixels bitmapPixels) {
        if (this.curve == null) {
            int[] pixels = bitmapPixels.getPixels();
            this.curve = curveFromHistogram(this.provider.transform(256, pixels));
        }
    }

    private float[] curveFromHistogram(int[] in) {
        float[] breakpoints = clampAndNormalize(ColorHistogram.normalizeHistogram(in, 4));
        float start = 0.0F;


        int i;
        // in holds ints, so the 5.0E-4 test passes only for bins of zero or less. start ends as
        // the highest index of a leading empty run within the first 20 bins, and 0 when bin 0 is
        // filled.
        for (i = 0; i < 20 && in[i] < 5.0E-4F; ++i) {
            start = (float) i;
        }

        float end = 255.0F;

        // end ends as the lowest index of a trailing empty run above 235, or 255 when bin 255 is
        // filled.
        for (i = 255; i > 235 && in[i] < 5.0E-4F; --i) {
            end = (float) i;
        }

        return interpolateCurve(breakpoints[1], breakpoints[2], breakpoints[3], Math.round(start), Math.round(end));
    }

    private float[] clampAndNormalize(float[] tp) {
        float[] inarray = new float[4];
        float[] intval = new float[4];

        // Moves each share 40% of the way toward 0.25, then clamps it to [0.2, 0.3]. Example: 0.5
        // becomes 0.4 and then 0.3; 0.1 becomes 0.16 and then 0.2.
        inarray[0] = (tp[0] - 0.25F) * 0.6F + 0.25F;
        inarray[1] = (tp[1] - 0.25F) * 0.6F + 0.25F;
        inarray[2] = (tp[2] - 0.25F) * 0.6F + 0.25F;
        inarray[3] = (tp[3] - 0.25F) * 0.6F + 0.25F;
        intval[0] = Math.max(0.2F, Math.min(0.3F, inarray[0]));
        intval[1] = Math.max(0.2F, Math.min(0.3F, inarray[1]));
        intval[2] = Math.max(0.2F, Math.min(0.3F, inarray[2]));
        intval[3] = Math.max(0.2F, Math.min(0.3F, inarray[3]));
        float sumintval = intval[0] + intval[1] + intval[2] + intval[3];
        // Rebalancing starts from the unclamped values, so rebalanced entries can fall outside
        // [0.2, 0.3].
        if (sumintval > 1.0F) {
            reduceAbove(inarray, intval);
        } else if (sumintval < 1.0F) {
            raiseBelow(inarray, intval);
        }

        // cumulative breakpoints
        float[] outarray = new float[5];
        outarray[0] = 0.0F;
        outarray[1] = outarray[0] + intval[0];
        outarray[2] = outarray[1] + intval[1];
        outarray[3] = outarray[2] + intval[2];
        outarray[4] = 1.0F;
        return outarray;
    }

    /**
     * Mirror of raiseBelow: runs only when the sum exceeds 1, which needs a share above 0.25, and
     * takes the excess from those shares in proportion to their distance above 0.25.
     */
    private void reduceAbove(float[] in, float[] tv) {
        float sumabove = 0.0F;
        float delta = 0.0F;

        for (int i = 0; i < 4; i++) {
            if (in[i] > 0.25) {
                sumabove += in[i];
                delta = (float) ((double) delta + ((double) in[i] - 0.25));
            } else {
                sumabove += tv[i];
            }
        }

        float remainder = sumabove - 1.0F;

        for (int i = 0; i < 4; i++) {
            if (in[i] > 0.25) {
                tv[i] = in[i] - (in[i] - 0.25F) / delta * remainder;
            }
        }
    }

    private float[] interpolateCurve(float a, float b, float c, int start, int end) {
        float[] cresult = new float[256];
        int idx = start;

        while (idx < 64) {
            // The slope uses 64 - start and idx is shifted by start, so the segment rises from 0
            // at start to a at 64.
            cresult[idx] = (0.0F + (float) (idx - start) / (64.0F - (float) start) * (a - 0.0F)) * 255.0F;
            ++idx;
        }

        // The middle pieces run from a at 64 to b at 128 and from b to c at 192, each capped at
        // 255.
        idx = 64;
        while (idx < 128) {
            cresult[idx] = Math.min(((float) (idx - 64) / 64.0F * (b - a) + a) * 255.0F, 255.0F);
            ++idx;
        }

        while (idx < 192) {
            cresult[idx] = Math.min(((float) (idx - 128) / 64.0F * (c - b) + b) * 255.0F, 255.0F);
            ++idx;
        }

        // The last piece divides by 64 - (255 - end), which equals end - 191, and rises from c at
        // 192 toward 1 at end; entries below start stay 0 from array initialisation.
        while (idx <= end) {
            cresult[idx] = Math.min(((float) (idx - 192) / (64.0F - (float) (255 - end)) * (1.0F - c) + c) * 255.0F, 255.0F);
            ++idx;
        }

        // Every bin past end is set to 255.
        while (end + 1 <= 255) {
            cresult[end + 1] = 255.0F;
            ++end;
        }

        return cresult;
    }
}
