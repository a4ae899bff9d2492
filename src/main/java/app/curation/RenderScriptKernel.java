package app.curation;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.util.Random;

/**
 * The photo editor's pixel kernel. Each pass reads an RGBA allocation of width x height pixels
 * (the layout of an allocation made from an ARGB_8888 bitmap) and writes the result into an
 * allocation of the same type; alpha is kept. Parameters stay set until changed. Strength scales
 * the adjustment passes, 1 being the full effect.
 */
public class RenderScriptKernel {

    /** Mode of applyToneCurve: with no curve set, a built-in S-shaped curve is used. */
    public static final int MODE_TONE_CURVE = 5;
    /** Mode of applyMode: the fixed sepia color matrix. */
    public static final int MODE_COLOR_MATRIX = 6;

    // rows give red, green and blue from the source red, green and blue
    private static final float[] SEPIA = {
            0.393f, 0.769f, 0.189f,
            0.349f, 0.686f, 0.168f,
            0.272f, 0.534f, 0.131f};

    private RenderScript renderScript;
    private int width;
    private int height;
    private float strength = 1.0f;
    private float intensity;
    private Allocation overlay;
    private float[] toneCurve;
    private int mode;

    public RenderScriptKernel(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    /**
     * Weight of the overlay in applyBlend, 0 to 1.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * The allocation that applyBlend mixes in; it must have the size of the input.
     */
    public void setOverlay(Allocation overlay) {
        this.overlay = overlay;
    }

    /**
     * 256 entries, each the output level (0 to 1) of the input level at its index.
     */
    public void setToneCurve(float[] toneCurve) {
        this.toneCurve = toneCurve;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void copy(Allocation input, Allocation output) {
        output.copyFrom(read(input));
    }

    public void applyBrightness(Allocation input, Allocation output) {
        byte[] px = read(input);
        float offset = 25.5f * strength;
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                px[i + c] = clamp(value(px[i + c]) + offset);
            }
        }
        output.copyFrom(px);
    }

    public void applyContrast(Allocation input, Allocation output) {
        byte[] px = read(input);
        float gain = 1.0f + 0.25f * strength;
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                px[i + c] = clamp((value(px[i + c]) - 128f) * gain + 128f);
            }
        }
        output.copyFrom(px);
    }

    public void applySaturation(Allocation input, Allocation output) {
        byte[] px = read(input);
        float gain = 1.0f + 0.5f * strength;
        for (int i = 0; i < px.length; i += 4) {
            float luma = luma(px, i);
            for (int c = 0; c < 3; c++) {
                px[i + c] = clamp(luma + (value(px[i + c]) - luma) * gain);
            }
        }
        output.copyFrom(px);
    }

    /**
     * Adds the difference of each pixel from its four neighbours (the image border repeats).
     */
    public void applySharpen(Allocation input, Allocation output) {
        byte[] src = read(input);
        byte[] px = src.clone();
        float amount = 0.25f * strength;
        for (int y = 0; y < height; y++) {
            int up = Math.max(0, y - 1);
            int down = Math.min(height - 1, y + 1);
            for (int x = 0; x < width; x++) {
                int left = Math.max(0, x - 1);
                int right = Math.min(width - 1, x + 1);
                int i = (y * width + x) * 4;
                for (int c = 0; c < 3; c++) {
                    float center = value(src[i + c]);
                    float neighbours = value(src[(up * width + x) * 4 + c])
                            + value(src[(down * width + x) * 4 + c])
                            + value(src[(y * width + left) * 4 + c])
                            + value(src[(y * width + right) * 4 + c]);
                    px[i + c] = clamp(center + amount * (4f * center - neighbours));
                }
            }
        }
        output.copyFrom(px);
    }

    /**
     * Adds the same grey noise to the three channels; the noise is seeded, so the same image gets
     * the same grain on every run.
     */
    public void applyGrain(Allocation input, Allocation output) {
        byte[] px = read(input);
        Random random = new Random(0x5EEDL);
        float amount = 12f * strength;
        for (int i = 0; i < px.length; i += 4) {
            float noise = (float) random.nextGaussian() * amount;
            for (int c = 0; c < 3; c++) {
                px[i + c] = clamp(value(px[i + c]) + noise);
            }
        }
        output.copyFrom(px);
    }

    /**
     * Darkens towards the corners: by 60% of the strength at the corners, nothing at the centre.
     */
    public void applyVignette(Allocation input, Allocation output) {
        byte[] px = read(input);
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        for (int y = 0; y < height; y++) {
            float dy = (y - halfHeight) / halfHeight;
            for (int x = 0; x < width; x++) {
                float dx = (x - halfWidth) / halfWidth;
                float factor = 1f - 0.6f * strength * (dx * dx + dy * dy) / 2f;
                int i = (y * width + x) * 4;
                for (int c = 0; c < 3; c++) {
                    px[i + c] = clamp(value(px[i + c]) * factor);
                }
            }
        }
        output.copyFrom(px);
    }

    /**
     * Maps each channel through the tone curve; without a curve, through the built-in S-shaped
     * curve of {@link #MODE_TONE_CURVE} scaled by the strength.
     */
    public void applyToneCurve(Allocation input, Allocation output) {
        float[] curve = toneCurve != null ? toneCurve : defaultCurve();
        byte[] px = read(input);
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                px[i + c] = clamp(curve[value(px[i + c])] * 255f);
            }
        }
        output.copyFrom(px);
    }

    /**
     * Mixes the overlay into the input by the intensity.
     */
    public void applyBlend(Allocation input, Allocation output) {
        byte[] px = read(input);
        byte[] over = read(overlay);
        for (int i = 0; i < px.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                px[i + c] = clamp(value(px[i + c]) * (1f - intensity) + value(over[i + c]) * intensity);
            }
        }
        output.copyFrom(px);
    }

    /**
     * Runs the pass of the current mode: {@link #MODE_TONE_CURVE} or {@link #MODE_COLOR_MATRIX}
     * (mixed with the source by the strength); any other mode copies.
     */
    public void applyMode(Allocation input, Allocation output) {
        if (mode == MODE_TONE_CURVE) {
            applyToneCurve(input, output);
            return;
        }
        if (mode != MODE_COLOR_MATRIX) {
            copy(input, output);
            return;
        }
        byte[] px = read(input);
        for (int i = 0; i < px.length; i += 4) {
            float r = value(px[i]);
            float g = value(px[i + 1]);
            float b = value(px[i + 2]);
            for (int c = 0; c < 3; c++) {
                float mapped = SEPIA[c * 3] * r + SEPIA[c * 3 + 1] * g + SEPIA[c * 3 + 2] * b;
                px[i + c] = clamp(value(px[i + c]) * (1f - strength) + mapped * strength);
            }
        }
        output.copyFrom(px);
    }

    /**
     * Drops the parameters; the allocations stay with their owners.
     */
    public void destroy() {
        overlay = null;
        toneCurve = null;
        renderScript = null;
    }

    private float[] defaultCurve() {
        float[] curve = new float[256];
        for (int i = 0; i < 256; i++) {
            float x = i / 255f;
            float s = x * x * (3f - 2f * x);
            curve[i] = x + (s - x) * strength;
        }
        return curve;
    }

    private byte[] read(Allocation allocation) {
        byte[] px = new byte[width * height * 4];
        allocation.copyTo(px);
        return px;
    }

    private static float luma(byte[] px, int i) {
        return 0.299f * value(px[i]) + 0.587f * value(px[i + 1]) + 0.114f * value(px[i + 2]);
    }

    private static int value(byte b) {
        return b & 0xFF;
    }

    private static byte clamp(float v) {
        return (byte) Math.round(Math.max(0f, Math.min(255f, v)));
    }
}
